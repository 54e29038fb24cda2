/*
 * Maps CallStatus constants to case numbers 1 to 7 through an array indexed by ordinal, letting a
 * switch branch on table[status.ordinal()]. The array is sized from CallStatus.values(), so every
 * constant has a slot. Constants not assigned below keep 0 and match no numbered case.
 */
package com.zalrebex.zangi.adapter;

import com.zalrebex.zangi.core.model.recent.CallStatus;

public final class RecentTypeSwitchMap {
    // Case index for each RecentType, looked up by ordinal
    public static final int[] $SwitchMap$com$beint$zangi$core$model$recent$RecentType = new int[CallStatus.values().length];

    static {
        // MISSED is given 1, so table[CallStatus.MISSED.ordinal()] yields 1 whatever position
        // MISSED holds in the enum.
        $SwitchMap$com$beint$zangi$core$model$recent$RecentType[CallStatus.MISSED.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$core$model$recent$RecentType[CallStatus.OUTGOING.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$core$model$recent$RecentType[CallStatus.INCOMING.ordinal()] = 3;
        $SwitchMap$com$beint$zangi$core$model$recent$RecentType[CallStatus.CALL_OUT.ordinal()] = 4;
        $SwitchMap$com$beint$zangi$core$model$recent$RecentType[CallStatus.GROUP_INCOMING.ordinal()] = 5;
        $SwitchMap$com$beint$zangi$core$model$recent$RecentType[CallStatus.GROUP_OUTGOING.ordinal()] = 6;
        $SwitchMap$com$beint$zangi$core$model$recent$RecentType[CallStatus.MISSED_GROUP_CALL.ordinal()] = 7;
    }
}
