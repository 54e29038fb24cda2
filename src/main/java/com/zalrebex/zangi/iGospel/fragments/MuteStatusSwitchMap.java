/*
 * Builds two lookup tables at class load that map each MuteItem.MuteType constant to a case number
 * from 1 to 6. Both cover the same six constants; the second moves NOT_MUTED from first to last
 * and shifts each timed mute up by one. Sizing by values().length keeps every ordinal in range,
 * and any constant not assigned reads 0.
 */
package com.zalrebex.zangi.iGospel.fragments;

import com.zalrebex.zangi.core.mute.MuteItem;

// Ordinal lookup tables used by switch statements over the mute type
public final class MuteStatusSwitchMap {
    public static final int[] $SwitchMap$com$beint$zangi$core$mute$model$MuteItem$MuteType = new int[MuteItem.MuteType.values().length];
    public static final int[] $SwitchMap$com$beint$zangi$core$mute$model$MuteItem$MuteType$;

    static {
        // The first table numbers the constants in the order listed: NOT_MUTED 1, MUTED_15_MIN 2,
        // and so on up to MUTED_FOREVER 6.
        MuteItem.MuteType notMuted = MuteItem.MuteType.NOT_MUTED;
        $SwitchMap$com$beint$zangi$core$mute$model$MuteItem$MuteType[notMuted.ordinal()] = 1;
        MuteItem.MuteType muted15Min = MuteItem.MuteType.MUTED_15_MIN;
        $SwitchMap$com$beint$zangi$core$mute$model$MuteItem$MuteType[muted15Min.ordinal()] = 2;
        MuteItem.MuteType muted60Min = MuteItem.MuteType.MUTED_60_MIN;
        $SwitchMap$com$beint$zangi$core$mute$model$MuteItem$MuteType[muted60Min.ordinal()] = 3;
        MuteItem.MuteType muted8Hrs = MuteItem.MuteType.MUTED_8_HRS;
        $SwitchMap$com$beint$zangi$core$mute$model$MuteItem$MuteType[muted8Hrs.ordinal()] = 4;
        MuteItem.MuteType muted24Hrs = MuteItem.MuteType.MUTED_24_HRS;
        $SwitchMap$com$beint$zangi$core$mute$model$MuteItem$MuteType[muted24Hrs.ordinal()] = 5;
        MuteItem.MuteType mutedForever = MuteItem.MuteType.MUTED_FOREVER;
        $SwitchMap$com$beint$zangi$core$mute$model$MuteItem$MuteType[mutedForever.ordinal()] = 6;
        // Example: MUTED_8_HRS reads 4 in the first table but 3 here, and NOT_MUTED reads 6 here
        // instead of 1.
        $SwitchMap$com$beint$zangi$core$mute$model$MuteItem$MuteType$ = new int[MuteItem.MuteType.values().length];
        $SwitchMap$com$beint$zangi$core$mute$model$MuteItem$MuteType$[muted15Min.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$core$mute$model$MuteItem$MuteType$[muted60Min.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$core$mute$model$MuteItem$MuteType$[muted8Hrs.ordinal()] = 3;
        $SwitchMap$com$beint$zangi$core$mute$model$MuteItem$MuteType$[muted24Hrs.ordinal()] = 4;
        $SwitchMap$com$beint$zangi$core$mute$model$MuteItem$MuteType$[mutedForever.ordinal()] = 5;
        $SwitchMap$com$beint$zangi$core$mute$model$MuteItem$MuteType$[notMuted.ordinal()] = 6;
    }
}
