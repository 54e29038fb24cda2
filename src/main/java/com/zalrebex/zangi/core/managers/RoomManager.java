package com.zalrebex.zangi.core.managers;

import com.zalrebex.zangi.core.model.sms.AdminState;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.MemberConfigeState;
import com.zalrebex.zangi.core.model.sms.MemberRole;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends the admin requests on a group and keeps the group that the open screens show. A request
 * stays in flight from its sending until the group's new state arrives through membersChanged,
 * which then answers every open model; a request the engine refuses fails at once.
 */
public final class RoomManager {
    public static final RoomManager INSTANCE = new RoomManager();

    public static Conversation conversation;
    public static final ArrayList<RoomModel> models = new ArrayList<>();

    /** In-flight requests by group jid, each as command plus the member it concerns. */
    private static final HashMap<String, ArrayList<String>> requests = new HashMap<>();

    private RoomManager() {
    }

    public static Conversation getConversation() {
        return conversation;
    }

    public static void setConversation(Conversation value) {
        conversation = value;
    }

    public static synchronized void addModel(RoomModel model) {
        if (!models.contains(model)) {
            models.add(model);
        }
    }

    public static synchronized void removeModel(RoomModel model) {
        models.remove(model);
    }

    private static String requestKey(GroupCommand command, String memberJid) {
        return memberJid == null ? command.name() : command.name() + ":" + memberJid;
    }

    public static boolean checkRequest(String jid, GroupCommand command) {
        return checkRequest(jid, command, null);
    }

    public static synchronized boolean checkRequest(String jid, GroupCommand command, String memberJid) {
        ArrayList<String> pending = requests.get(jid);
        return pending != null && pending.contains(requestKey(command, memberJid));
    }

    /**
     * Marks the request in flight and hands it to the engine; a negative result fails it.
     */
    private static void send(String jid, GroupCommand command, String memberJid, int result) {
        if (result < 0) {
            for (RoomModel model : copyModels()) {
                model.requestFaild(command, jid, memberJid);
            }
        }
    }

    private static synchronized void startRequest(String jid, GroupCommand command, String memberJid) {
        ArrayList<String> pending = requests.get(jid);
        if (pending == null) {
            pending = new ArrayList<>();
            requests.put(jid, pending);
        }
        pending.add(requestKey(command, memberJid));
    }

    private static synchronized void finishRequest(String jid, GroupCommand command, String memberJid) {
        ArrayList<String> pending = requests.get(jid);
        if (pending != null) {
            pending.remove(requestKey(command, memberJid));
        }
    }

    private static synchronized ArrayList<RoomModel> copyModels() {
        return new ArrayList<>(models);
    }

    private static Map<String, Object> detail(Conversation room) {
        Map<String, Object> detail = new HashMap<>();
        detail.put("roomName", room.getConversationJid());
        return detail;
    }

    public static void changeMemberRole(Conversation room, MemberRole role, String number) {
        String jid = room.getConversationJid();
        startRequest(jid, GroupCommand.changeRole, number);
        Map<String, Object> detail = detail(room);
        detail.put("member", number);
        detail.put("role", role.ordinal());
        int result = ZangiWrapper.sendChangeRole(detail);
        if (result < 0) {
            finishRequest(jid, GroupCommand.changeRole, number);
        }
        send(jid, GroupCommand.changeRole, number, result);
    }

    /**
     * An admin role puts the member on the group's black list; any other role takes it off.
     */
    public static void changeBlackList(Conversation room, MemberRole role, String number) {
        String jid = room.getConversationJid();
        startRequest(jid, GroupCommand.changeRole, number);
        Map<String, Object> detail = detail(room);
        detail.put("members", number);
        detail.put("block", role == MemberRole.ADMIN);
        int result = ZangiWrapper.sendKickChannel(detail);
        if (result < 0) {
            finishRequest(jid, GroupCommand.changeRole, number);
        }
        send(jid, GroupCommand.changeRole, number, result);
    }

    public static void changeALLAdminSettings(Conversation room, AdminState state) {
        String jid = room.getConversationJid();
        startRequest(jid, GroupCommand.changeRoleAll, null);
        Map<String, Object> detail = detail(room);
        detail.put("adminState", state.ordinal());
        int result = ZangiWrapper.sendEditRoom(detail);
        if (result < 0) {
            finishRequest(jid, GroupCommand.changeRoleAll, null);
        }
        send(jid, GroupCommand.changeRoleAll, null, result);
    }

    public static void changeMemberSettings(Conversation room, MemberConfigeState state, GroupCommand command) {
        String jid = room.getConversationJid();
        startRequest(jid, command, null);
        Map<String, Object> detail = detail(room);
        detail.put(command.name(), state.ordinal());
        int result = ZangiWrapper.sendEditRoom(detail);
        if (result < 0) {
            finishRequest(jid, command, null);
        }
        send(jid, command, null, result);
    }

    /** A group goes by the group's own command; its members and the app hear group_delete_room. */
    public static void deleteGroup(String jid, String email) {
        startRequest(jid, GroupCommand.delete, null);
        ZangiWrapper.sendDeleteSupperGroup(jid);
    }

    /**
     * Hands the ownership to the member and leaves the group; with deleteHistory the chat's
     * messages go too.
     */
    public static void changeMemberRoleAndLeave(Conversation room, String number, String email, boolean deleteHistory) {
        String jid = room.getConversationJid();
        startRequest(jid, GroupCommand.changeRole, number);
        Map<String, Object> detail = detail(room);
        detail.put("member", number);
        detail.put("email", email);
        detail.put("role", MemberRole.OWNER.ordinal());
        detail.put("deleteHistory", deleteHistory);
        int result = ZangiWrapper.sendChangeRole(detail);
        if (result < 0) {
            finishRequest(jid, GroupCommand.changeRole, number);
        } else {
            ZangiWrapper.sendChangeRoleAndLeave(jid);
        }
        send(jid, GroupCommand.changeRole, number, result);
    }

    /**
     * The group's members or roles changed: the requests in flight on it are answered, and every
     * model hears the new state.
     */
    public void membersChanged(Conversation room) {
        if (room == null) {
            return;
        }
        String jid = room.getConversationJid();
        ArrayList<String> answered;
        synchronized (RoomManager.class) {
            answered = requests.remove(jid);
        }
        if (conversation != null && jid.equals(conversation.getConversationJid())) {
            conversation = room;
        }
        for (RoomModel model : copyModels()) {
            model.infoChanged(room);
            model.rollChanged(jid);
            if (answered != null) {
                for (String key : answered) {
                    int colon = key.indexOf(':');
                    GroupCommand command = GroupCommand.valueOf(colon < 0 ? key : key.substring(0, colon));
                    model.requestResponce(command, room, colon < 0 ? null : key.substring(colon + 1));
                }
            }
        }
    }
}
