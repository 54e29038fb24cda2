package com.zalrebex.zangi.screens.sms.groupchat;

public final class GroupRoleSwitchMap {
    /**
     * Only IG_ADMINS_MEMBER maps to 1. Every other GroupRole stays 0.
     */
    public static final int[] $SwitchMap$com$beint$zangi$screens$sms$groupchat$GroupRole = new int[GroupRole.values().length];

    static {
        $SwitchMap$com$beint$zangi$screens$sms$groupchat$GroupRole[GroupRole.IG_ADMINS_MEMBER.ordinal()] = 1;
    }
}
