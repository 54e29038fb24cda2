/*
 * Three lookup tables turn a GroupCommand into a small case number: index a table by the
 * constant's ordinal, and a listed constant gives 1 or more while any other gives 0. Each table is
 * sized by GroupCommand.values().length, so every ordinal is a valid index.
 */
package com.zalrebex.zangi.screens.sms.groupchat;

import com.zalrebex.zangi.core.managers.GroupCommand;

public final class GroupCommandSwitchMap {
    /**
     * Built at declaration, before the static block runs, so the block can fill it at once: delete
     * gives 1, changeRoleAll 2.
     */
    public static final int[] $SwitchMap$com$beint$zangi$core$managers$GroupCommand = new int[GroupCommand.values().length];
    public static final int[] $SwitchMap$com$beint$zangi$core$managers$GroupCommand$;
    public static final int[] $SwitchMap$com$beint$zangi$core$managers$GroupCommand$$;

    static {
        GroupCommand delete = GroupCommand.delete;
        $SwitchMap$com$beint$zangi$core$managers$GroupCommand[delete.ordinal()] = 1;
        GroupCommand changeRoleAll = GroupCommand.changeRoleAll;
        $SwitchMap$com$beint$zangi$core$managers$GroupCommand[changeRoleAll.ordinal()] = 2;
        // Second table: memberEditName 1, memberEditAvatar 2, memberAddMember 3; delete and
        // changeRoleAll give 0 here.
        $SwitchMap$com$beint$zangi$core$managers$GroupCommand$ = new int[GroupCommand.values().length];
        GroupCommand memberEditName = GroupCommand.memberEditName;
        $SwitchMap$com$beint$zangi$core$managers$GroupCommand$[memberEditName.ordinal()] = 1;
        GroupCommand memberEditAvatar = GroupCommand.memberEditAvatar;
        $SwitchMap$com$beint$zangi$core$managers$GroupCommand$[memberEditAvatar.ordinal()] = 2;
        GroupCommand memberAddMember = GroupCommand.memberAddMember;
        $SwitchMap$com$beint$zangi$core$managers$GroupCommand$[memberAddMember.ordinal()] = 3;
        // The third table numbers all five listed commands in another order, so memberEditName
        // gives 1 in the second table but 5 here.
        $SwitchMap$com$beint$zangi$core$managers$GroupCommand$$ = new int[GroupCommand.values().length];
        $SwitchMap$com$beint$zangi$core$managers$GroupCommand$$[changeRoleAll.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$core$managers$GroupCommand$$[delete.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$core$managers$GroupCommand$$[memberAddMember.ordinal()] = 3;
        $SwitchMap$com$beint$zangi$core$managers$GroupCommand$$[memberEditAvatar.ordinal()] = 4;
        $SwitchMap$com$beint$zangi$core$managers$GroupCommand$$[memberEditName.ordinal()] = 5;
    }
}
