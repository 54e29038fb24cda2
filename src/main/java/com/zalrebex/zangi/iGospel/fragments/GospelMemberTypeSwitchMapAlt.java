/*
 * Builds four lookup tables at class load, each numbering ADMINS, BLACK and SUBSCRIBERS of
 * ChannelMembersFragment.MembersScreenType 1 to 3 in a different order. A lookup reads
 * array[constant.ordinal()], and each array has values().length slots, so constants not listed
 * read 0. The numbers differ from those in GospelMemberTypeSwitchMap of the components package
 * even where field names match, so a table from one class cannot stand in for the other.
 */
package com.zalrebex.zangi.iGospel.fragments;

// Ordinal lookup tables used by switch statements over the member list type
public final class GospelMemberTypeSwitchMapAlt {
    public static final int[] $SwitchMap$com$beint$zangi$iGospel$fragments$GospelMembersFragment$MemberListType = new int[ChannelMembersFragment.MembersScreenType.values().length];
    public static final int[] $SwitchMap$com$beint$zangi$iGospel$fragments$GospelMembersFragment$MemberListType$;
    public static final int[] $SwitchMap$com$beint$zangi$iGospel$fragments$GospelMembersFragment$MemberListType$$;
    public static final int[] $SwitchMap$com$beint$zangi$iGospel$fragments$GospelMembersFragment$MemberListType$$$;

    static {
        // In this first table ADMINS reads 1, BLACK 2 and SUBSCRIBERS 3; the three local variables
        // are reused to fill the later tables.
        ChannelMembersFragment.MembersScreenType admins = ChannelMembersFragment.MembersScreenType.ADMINS;
        $SwitchMap$com$beint$zangi$iGospel$fragments$GospelMembersFragment$MemberListType[admins.ordinal()] = 1;
        ChannelMembersFragment.MembersScreenType black = ChannelMembersFragment.MembersScreenType.BLACK;
        $SwitchMap$com$beint$zangi$iGospel$fragments$GospelMembersFragment$MemberListType[black.ordinal()] = 2;
        ChannelMembersFragment.MembersScreenType subscribers = ChannelMembersFragment.MembersScreenType.SUBSCRIBERS;
        $SwitchMap$com$beint$zangi$iGospel$fragments$GospelMembersFragment$MemberListType[subscribers.ordinal()] = 3;
        // SUBSCRIBERS moves to 1 here, so ADMINS reads 2 and BLACK 3.
        $SwitchMap$com$beint$zangi$iGospel$fragments$GospelMembersFragment$MemberListType$ = new int[ChannelMembersFragment.MembersScreenType.values().length];
        $SwitchMap$com$beint$zangi$iGospel$fragments$GospelMembersFragment$MemberListType$[subscribers.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$iGospel$fragments$GospelMembersFragment$MemberListType$[admins.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$iGospel$fragments$GospelMembersFragment$MemberListType$[black.ordinal()] = 3;
        // Same first entry as the first table, but SUBSCRIBERS and BLACK trade places: ADMINS 1,
        // SUBSCRIBERS 2, BLACK 3.
        $SwitchMap$com$beint$zangi$iGospel$fragments$GospelMembersFragment$MemberListType$$ = new int[ChannelMembersFragment.MembersScreenType.values().length];
        $SwitchMap$com$beint$zangi$iGospel$fragments$GospelMembersFragment$MemberListType$$[admins.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$iGospel$fragments$GospelMembersFragment$MemberListType$$[subscribers.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$iGospel$fragments$GospelMembersFragment$MemberListType$$[black.ordinal()] = 3;
        // BLACK comes first in this table: BLACK 1, ADMINS 2, SUBSCRIBERS 3.
        $SwitchMap$com$beint$zangi$iGospel$fragments$GospelMembersFragment$MemberListType$$$ = new int[ChannelMembersFragment.MembersScreenType.values().length];
        $SwitchMap$com$beint$zangi$iGospel$fragments$GospelMembersFragment$MemberListType$$$[black.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$iGospel$fragments$GospelMembersFragment$MemberListType$$$[admins.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$iGospel$fragments$GospelMembersFragment$MemberListType$$$[subscribers.ordinal()] = 3;
    }
}
