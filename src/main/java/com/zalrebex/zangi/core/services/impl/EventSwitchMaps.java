/*
 * Two int tables that turn enum constants into small case numbers: index a table with a constant's
 * ordinal() and read the number. The first gives 38 SignalingEventType constants the numbers 1
 * through 38, and the second gives SignalSession.State.TERMINATED the number 1. Both are filled
 * once, in the static initializer, when the class is first used, and any constant not listed reads
 * 0 from Java's default array contents. Sizes and positions come from values().length and
 * ordinal() at class load, so reordering or adding enum constants still leaves each listed
 * constant on its own number.
 */
package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.core.SignalingEventType;
import com.zalrebex.zangi.core.signal.SignalSession;

// Lookup tables that map enum ordinals to switch case indices.
public final class EventSwitchMaps {
    /**
     * Sized in the field initializer, which runs before the static block that writes into it; in
     * the other order the block would index a null array.
     */
    public static final int[] $SwitchMap$com$beint$zangi$core$ZangiEventType = new int[SignalingEventType.values().length];
    /**
     * Left unassigned here and set exactly once in the static block, as a blank static final
     * requires.
     */
    public static final int[] $SwitchMap$com$beint$zangi$core$signal$SignalSession$State;

    static {
        // For example, if status_event_video_on had ordinal 5, slot 5 would hold 1; the slot
        // follows the ordinal, so enum declaration order never changes the case number.
        $SwitchMap$com$beint$zangi$core$ZangiEventType[SignalingEventType.status_event_video_on.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$core$ZangiEventType[SignalingEventType.event_connected.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$core$ZangiEventType[SignalingEventType.status_event_tcpconnected.ordinal()] = 3;
        $SwitchMap$com$beint$zangi$core$ZangiEventType[SignalingEventType.status_event_tcpdisconnected.ordinal()] = 4;
        $SwitchMap$com$beint$zangi$core$ZangiEventType[SignalingEventType.reg_event_type_registration_success.ordinal()] = 5;
        $SwitchMap$com$beint$zangi$core$ZangiEventType[SignalingEventType.reg_event_type_registration_failure.ordinal()] = 6;
        $SwitchMap$com$beint$zangi$core$ZangiEventType[SignalingEventType.reg_event_type_unregistration_success.ordinal()] = 7;
        $SwitchMap$com$beint$zangi$core$ZangiEventType[SignalingEventType.call_event_type_outgoing_call.ordinal()] = 8;
        $SwitchMap$com$beint$zangi$core$ZangiEventType[SignalingEventType.call_event_result_call.ordinal()] = 9;
        $SwitchMap$com$beint$zangi$core$ZangiEventType[SignalingEventType.call_event_type_accepted.ordinal()] = 10;
        $SwitchMap$com$beint$zangi$core$ZangiEventType[SignalingEventType.status_event_audio.ordinal()] = 11;
        $SwitchMap$com$beint$zangi$core$ZangiEventType[SignalingEventType.call_event_type_status.ordinal()] = 12;
        $SwitchMap$com$beint$zangi$core$ZangiEventType[SignalingEventType.call_event_type_missedcall.ordinal()] = 13;
        $SwitchMap$com$beint$zangi$core$ZangiEventType[SignalingEventType.call_event_type_incoming.ordinal()] = 14;
        $SwitchMap$com$beint$zangi$core$ZangiEventType[SignalingEventType.call_event_type_ringing_wm.ordinal()] = 15;
        $SwitchMap$com$beint$zangi$core$ZangiEventType[SignalingEventType.call_event_type_ringing.ordinal()] = 16;
        $SwitchMap$com$beint$zangi$core$ZangiEventType[SignalingEventType.call_event_type_remote_hold.ordinal()] = 17;
        $SwitchMap$com$beint$zangi$core$ZangiEventType[SignalingEventType.call_event_type_remote_unhold.ordinal()] = 18;
        $SwitchMap$com$beint$zangi$core$ZangiEventType[SignalingEventType.call_event_type_local_hold_ok.ordinal()] = 19;
        $SwitchMap$com$beint$zangi$core$ZangiEventType[SignalingEventType.call_event_type_local_resume_ok.ordinal()] = 20;
        $SwitchMap$com$beint$zangi$core$ZangiEventType[SignalingEventType.status_event_initmedia.ordinal()] = 21;
        // busy_here_2 and busy_here are separate constants and get distinct numbers, 22 here and
        // 31 below.
        $SwitchMap$com$beint$zangi$core$ZangiEventType[SignalingEventType.call_event_type_busy_here_2.ordinal()] = 22;
        $SwitchMap$com$beint$zangi$core$ZangiEventType[SignalingEventType.call_event_type_request_terminated.ordinal()] = 23;
        $SwitchMap$com$beint$zangi$core$ZangiEventType[SignalingEventType.call_event_type_not_found.ordinal()] = 24;
        $SwitchMap$com$beint$zangi$core$ZangiEventType[SignalingEventType.call_event_type_temporarily_unavailable.ordinal()] = 25;
        $SwitchMap$com$beint$zangi$core$ZangiEventType[SignalingEventType.call_event_type_not_acceptable_here.ordinal()] = 26;
        $SwitchMap$com$beint$zangi$core$ZangiEventType[SignalingEventType.call_event_type_faild.ordinal()] = 27;
        $SwitchMap$com$beint$zangi$core$ZangiEventType[SignalingEventType.status_event_noaudio.ordinal()] = 28;
        $SwitchMap$com$beint$zangi$core$ZangiEventType[SignalingEventType.status_close_answering.ordinal()] = 29;
        $SwitchMap$com$beint$zangi$core$ZangiEventType[SignalingEventType.status_close_call_result.ordinal()] = 30;
        $SwitchMap$com$beint$zangi$core$ZangiEventType[SignalingEventType.call_event_type_busy_here.ordinal()] = 31;
        $SwitchMap$com$beint$zangi$core$ZangiEventType[SignalingEventType.call_event_type_decline.ordinal()] = 32;
        $SwitchMap$com$beint$zangi$core$ZangiEventType[SignalingEventType.call_event_type_closed.ordinal()] = 33;
        $SwitchMap$com$beint$zangi$core$ZangiEventType[SignalingEventType.call_event_type_nosuchcall.ordinal()] = 34;
        $SwitchMap$com$beint$zangi$core$ZangiEventType[SignalingEventType.call_event_type_canceled.ordinal()] = 35;
        $SwitchMap$com$beint$zangi$core$ZangiEventType[SignalingEventType.call_event_type_incompleteaddress.ordinal()] = 36;
        $SwitchMap$com$beint$zangi$core$ZangiEventType[SignalingEventType.call_event_type_notenoughcredit.ordinal()] = 37;
        // The last and highest number, 38, equals the count of events listed in this table.
        $SwitchMap$com$beint$zangi$core$ZangiEventType[SignalingEventType.status_event_activity.ordinal()] = 38;
        // Created only after the first table is complete, with one slot per State constant; every
        // state but TERMINATED stays 0.
        $SwitchMap$com$beint$zangi$core$signal$SignalSession$State = new int[SignalSession.State.values().length];
        $SwitchMap$com$beint$zangi$core$signal$SignalSession$State[SignalSession.State.TERMINATED.ordinal()] = 1;
    }
}
