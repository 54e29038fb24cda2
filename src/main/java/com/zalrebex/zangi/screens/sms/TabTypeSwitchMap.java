/*
 * Maps five EmojiTabs.TabType constants by ordinal to case numbers 1 to 5, in the order EMOJI,
 * RECENT, MARKET, SETTINGS, BUCKET. Any unlisted constant reads 0. The table is filled once in the
 * static initializer.
 */
package com.zalrebex.zangi.screens.sms;

import com.zalrebex.zangi.screens.sms.emoji.EmojiTabs.TabType;

public final class TabTypeSwitchMap {
    public static final int[] $SwitchMap$com$beint$zangi$screens$sms$emoji$EmojiTabs$TabType = new int[TabType.values().length];

    static {
        $SwitchMap$com$beint$zangi$screens$sms$emoji$EmojiTabs$TabType[TabType.EMOJI.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$screens$sms$emoji$EmojiTabs$TabType[TabType.RECENT.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$screens$sms$emoji$EmojiTabs$TabType[TabType.MARKET.ordinal()] = 3;
        $SwitchMap$com$beint$zangi$screens$sms$emoji$EmojiTabs$TabType[TabType.SETTINGS.ordinal()] = 4;
        $SwitchMap$com$beint$zangi$screens$sms$emoji$EmojiTabs$TabType[TabType.BUCKET.ordinal()] = 5;
    }
}
