package com.zalrebex.zangi.iGospel.components;

import com.zalrebex.zangi.iGospel.fragments.GospelMembersFragment;

// Ordinal lookup tables used by switch statements over the member list type
public final class GospelMemberTypeSwitchMap {
    /**
     * Indexed by MemberListType ordinal. BLACK maps to 1 and ADMINS to 2. Every other constant
     * keeps the array default 0, which matches no case label.
     */
    public static final int[] $SwitchMap$com$beint$zangi$iGospel$fragments$GospelMembersFragment$MemberListType = new int[GospelMembersFragment.MemberListType.values().length];
    public static final int[] $SwitchMap$com$beint$zangi$iGospel$fragments$GospelMembersFragment$MemberListType$;

    static {
        GospelMembersFragment.MemberListType black = GospelMembersFragment.MemberListType.BLACK;
        $SwitchMap$com$beint$zangi$iGospel$fragments$GospelMembersFragment$MemberListType[black.ordinal()] = 1;
        GospelMembersFragment.MemberListType admins = GospelMembersFragment.MemberListType.ADMINS;
        $SwitchMap$com$beint$zangi$iGospel$fragments$GospelMembersFragment$MemberListType[admins.ordinal()] = 2;
        // This second table serves a separate switch that lists ADMINS before BLACK, so the
        // numbers are swapped.
        $SwitchMap$com$beint$zangi$iGospel$fragments$GospelMembersFragment$MemberListType$ = new int[GospelMembersFragment.MemberListType.values().length];
        $SwitchMap$com$beint$zangi$iGospel$fragments$GospelMembersFragment$MemberListType$[admins.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$iGospel$fragments$GospelMembersFragment$MemberListType$[black.ordinal()] = 2;
    }
}
