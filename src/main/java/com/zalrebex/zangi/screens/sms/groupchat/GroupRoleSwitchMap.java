/*
 * Lookup table that turns a RoomMemberType ordinal into a case number; its size covers every
 * constant.
 */
package com.zalrebex.zangi.screens.sms.groupchat;

public final class GroupRoleSwitchMap {
    /**
     * Only IG_ADMINS_MEMBER maps to 1. Every other RoomMemberType stays 0.
     */
    public static final int[] $SwitchMap$com$beint$zangi$screens$sms$groupchat$GroupRole = new int[RoomMemberType.values().length];

    static {
        $SwitchMap$com$beint$zangi$screens$sms$groupchat$GroupRole[RoomMemberType.IG_ADMINS_MEMBER.ordinal()] = 1;
    }
}
