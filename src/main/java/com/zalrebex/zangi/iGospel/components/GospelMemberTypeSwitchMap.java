/*
 * Builds two lookup tables at class load that turn a ChannelMembersFragment.MembersScreenType into
 * a small case number, with BLACK and ADMINS numbered in opposite order in each table. Each array
 * is sized by values().length, so every constant has a slot and any constant not assigned here
 * reads 0.
 */
package com.zalrebex.zangi.iGospel.components;

import com.zalrebex.zangi.iGospel.fragments.ChannelMembersFragment;


// Ordinal lookup tables used by switch statements over the member list type
public final class GospelMemberTypeSwitchMap {
    public static final int[] $SwitchMap$com$beint$zangi$iGospel$fragments$GospelMembersFragment$MemberListType = new int[ChannelMembersFragment.MembersScreenType.values().length];
    public static final int[] $SwitchMap$com$beint$zangi$iGospel$fragments$GospelMembersFragment$MemberListType$;

    static {
        ChannelMembersFragment.MembersScreenType black = ChannelMembersFragment.MembersScreenType.BLACK;
        $SwitchMap$com$beint$zangi$iGospel$fragments$GospelMembersFragment$MemberListType[black.ordinal()] = 1;
        ChannelMembersFragment.MembersScreenType admins = ChannelMembersFragment.MembersScreenType.ADMINS;
        $SwitchMap$com$beint$zangi$iGospel$fragments$GospelMembersFragment$MemberListType[admins.ordinal()] = 2;
        // This second table swaps the numbers: ADMINS reads 1 and BLACK reads 2, while the first
        // table gives ADMINS 2 and BLACK 1.
        $SwitchMap$com$beint$zangi$iGospel$fragments$GospelMembersFragment$MemberListType$ = new int[ChannelMembersFragment.MembersScreenType.values().length];
        $SwitchMap$com$beint$zangi$iGospel$fragments$GospelMembersFragment$MemberListType$[admins.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$iGospel$fragments$GospelMembersFragment$MemberListType$[black.ordinal()] = 2;
    }
}
