/*
 * Carries one group request as a Jackson bean: ZangiGroup's static builders fill it and
 * toJsonString writes it as JSON for the engine. Each getter becomes a property (roomUid, title,
 * type, avatarSize, members, admins), while toJsonString is marked ignored so it does not appear
 * as a property. A write failure yields null and is logged under the class name.
 */
package com.zalrebex.zangi.core.model.sms;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalrebex.zangi.core.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A group request as JSON for the engine: create, invite, rename or ask for info.
 */
public class ZangiGroupChatJson {
    private static final String TAG = ZangiGroupChatJson.class.getCanonicalName();

    private String roomUid;
    private String title;
    private int type;
    private long avatarSize;
    /**
     * Both lists start empty, so an unfilled request writes [] instead of null; the setters can
     * still store null.
     */
    private List<String> members = new ArrayList<>();
    private List<String> admins = new ArrayList<>();

    public String getRoomUid() {
        return roomUid;
    }

    public void setRoomUid(String roomUid) {
        this.roomUid = roomUid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getAvatarSize() {
        return avatarSize;
    }

    public void setAvatarSize(long avatarSize) {
        this.avatarSize = avatarSize;
    }

    public List<String> getMembers() {
        return members;
    }

    public void setMembers(List<String> members) {
        this.members = members;
    }

    public List<String> getAdmins() {
        return admins;
    }

    public void setAdmins(List<String> admins) {
        this.admins = admins;
    }

    /**
     * Null when Jackson cannot write it; the error is logged.
     */
    @JsonIgnore
    public String toJsonString() {
        return toJsonString(this);
    }

    /**
     * A new ObjectMapper is made on each call; Jackson's JsonProcessingException is a subclass of
     * IOException, so write errors end in the catch below and give null.
     */
    public static String toJsonString(ZangiGroupChatJson json) {
        try {
            return new ObjectMapper().writeValueAsString(json);
        } catch (IOException e) {
            Logger.errorWithThrowable(TAG, e.getMessage(), e);
            return null;
        }
    }
}
