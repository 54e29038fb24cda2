/*
 * Two lookup tables turn a MuteItem.MuteType into a case number by indexing with its ordinal. Both
 * list the same six mute types but number them differently, so a reader must pick the table
 * matching its own case numbering.
 */
package com.zalrebex.zangi.screens.sms.groupchat;

import com.zalrebex.zangi.core.mute.MuteItem;

/**
 * Maps MuteType ordinals to case numbers starting at 1. A 0 entry matches no case.
 */
public final class MuteStateSwitchMap {
    /**
     * Sized by MuteType.values().length, so a type not listed still has a slot. This table follows
     * duration order: NOT_MUTED 1, then MUTED_15_MIN 2 up to MUTED_FOREVER 6.
     */
    public static final int[] $SwitchMap$com$beint$zangi$core$settings$mute$MuteSettings$MuteState = new int[MuteItem.MuteType.values().length];
    public static final int[] $SwitchMap$com$beint$zangi$core$settings$mute$MuteSettings$MuteState$;

    static {
        // Each constant is held in a local so the second table below can reuse it.
        MuteItem.MuteType notMuted = MuteItem.MuteType.NOT_MUTED;
        $SwitchMap$com$beint$zangi$core$settings$mute$MuteSettings$MuteState[notMuted.ordinal()] = 1;
        MuteItem.MuteType muted15Min = MuteItem.MuteType.MUTED_15_MIN;
        $SwitchMap$com$beint$zangi$core$settings$mute$MuteSettings$MuteState[muted15Min.ordinal()] = 2;
        MuteItem.MuteType muted60Min = MuteItem.MuteType.MUTED_60_MIN;
        $SwitchMap$com$beint$zangi$core$settings$mute$MuteSettings$MuteState[muted60Min.ordinal()] = 3;
        MuteItem.MuteType muted8Hrs = MuteItem.MuteType.MUTED_8_HRS;
        $SwitchMap$com$beint$zangi$core$settings$mute$MuteSettings$MuteState[muted8Hrs.ordinal()] = 4;
        MuteItem.MuteType muted24Hrs = MuteItem.MuteType.MUTED_24_HRS;
        $SwitchMap$com$beint$zangi$core$settings$mute$MuteSettings$MuteState[muted24Hrs.ordinal()] = 5;
        MuteItem.MuteType mutedForever = MuteItem.MuteType.MUTED_FOREVER;
        $SwitchMap$com$beint$zangi$core$settings$mute$MuteSettings$MuteState[mutedForever.ordinal()] = 6;
        // The second table moves NOT_MUTED to the end: MUTED_15_MIN gives 1 here against 2 in the
        // first table, and NOT_MUTED gives 6 against 1.
        $SwitchMap$com$beint$zangi$core$settings$mute$MuteSettings$MuteState$ = new int[MuteItem.MuteType.values().length];
        $SwitchMap$com$beint$zangi$core$settings$mute$MuteSettings$MuteState$[muted15Min.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$core$settings$mute$MuteSettings$MuteState$[muted60Min.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$core$settings$mute$MuteSettings$MuteState$[muted8Hrs.ordinal()] = 3;
        $SwitchMap$com$beint$zangi$core$settings$mute$MuteSettings$MuteState$[muted24Hrs.ordinal()] = 4;
        $SwitchMap$com$beint$zangi$core$settings$mute$MuteSettings$MuteState$[mutedForever.ordinal()] = 5;
        $SwitchMap$com$beint$zangi$core$settings$mute$MuteSettings$MuteState$[notMuted.ordinal()] = 6;
    }
}
