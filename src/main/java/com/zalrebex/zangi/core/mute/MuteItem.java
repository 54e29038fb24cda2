/*
 * Holds one chat's mute setting and moves it to and from the database: the jid, conversation and
 * znum ids, mute type, start time and length. fromConversation normalizes the jid and hands off to
 * create, which derives the length from the type. toContentValues and the Cursor constructor use
 * the same mute_ column names, and MuteType maps each choice to the int stored in mute_type.
 */
package com.zalrebex.zangi.core.mute;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.format.DateUtils;

import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.utils.AppUtils;
import com.zalrebex.zangi.core.utils.StringUtils;

import java.io.Serializable;

public class MuteItem implements Serializable {
    private long conversationId;
    private String jid;
    private MuteType type = MuteType.NOT_MUTED;
    /**
     * Mute length in milliseconds from getDurationMillis: 0 when not muted, -1 for MUTED_FOREVER.
     */
    private long delta;
    private long time;
    private long znumId;

    public MuteItem() {
    }

    /**
     * Returns null for a null conversation, an empty jid, or a jid that AppUtils.normalizeNumber
     * turns into null. Otherwise the item carries the normalized jid, not the raw one, plus the
     * conversation's id.
     */
    public static MuteItem fromConversation(Conversation conversation, MuteType type, long timestamp) {
        if (conversation == null) return null;
        else if (StringUtils.isEmpty(conversation.getConversationJid())) return null;
        else {
            String normalizedJid = AppUtils.normalizeNumber(conversation.getConversationJid());
            if (normalizedJid == null) return null;
            else {
                MuteItem item = MuteItem.create(normalizedJid, type, timestamp);
                item.setConversationId(conversation.getConversationFildId());
                return item;
            }
        }
    }

    /**
     * Fills delta from the type so time and delta agree; conversationId and znumId stay 0 until
     * set.
     */
    public static MuteItem create(String jid, MuteType type, long timestamp) {
        MuteItem item = new MuteItem();
        item.setType(type);
        item.setJid(jid);
        item.setTime(timestamp);
        item.setDelta(getDurationMillis(type));
        return item;
    }

    public static long getDurationMillis(MuteType muteType) {
        switch (muteType) {
            // default falls through to NOT_MUTED, so CLEAR_HISTORY and any type without its own
            // case get 0.
            default:
            case NOT_MUTED:
                return 0;
            case MUTED_15_MIN:
                // 15 × 60,000 = 900,000 ms; the 8-hour case gives 8 × 3,600,000 = 28,800,000 ms.
                return DateUtils.MINUTE_IN_MILLIS * 15;
            case MUTED_60_MIN:
                return DateUtils.HOUR_IN_MILLIS;
            case MUTED_8_HRS:
                return DateUtils.HOUR_IN_MILLIS * 8;
            case MUTED_24_HRS:
                return DateUtils.DAY_IN_MILLIS;
            case MUTED_FOREVER:
                return -1L;
        }
    }

    /**
     * Writes every column the Cursor constructor reads except mute_id; the type goes in as its int
     * value and comes back through MuteType.fromValue.
     */
    public static ContentValues toContentValues(MuteItem item) {
        ContentValues values = new ContentValues();
        values.put("mute_item_strid", item.getJid());
        values.put("mute_item_convid", item.getConversationId());
        values.put("mute_item_znumid", item.getZnumId());
        values.put("mute_type", item.getType().getValue());
        values.put("mute_time", item.getTime());
        values.put("mute_delta", item.getDelta());
        return values;
    }

    public void setId(long id) {
    }

    public long getConversationId() {
        return conversationId;
    }

    public String getJid() {
        return jid;
    }

    public MuteType getType() {
        return type;
    }

    public long getDelta() {
        return delta;
    }

    public long getTime() {
        return time;
    }

    /**
     * Example: time 1,000,000 with MUTED_15_MIN gives 1,900,000. For MUTED_FOREVER delta is -1, so
     * the result is one millisecond before time; for NOT_MUTED it equals time.
     */
    public long getMuteUntil() {
        return time + delta;
    }

    public long getZnumId() {
        return znumId;
    }

    /**
     * Uses the ordinal, which equals each constant's value here, so every type but NOT_MUTED
     * counts, CLEAR_HISTORY included.
     */
    public Boolean isMuted() {
        return type.ordinal() > 0;
    }

    public void setConversationId(long conversationId) {
        this.conversationId = conversationId;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public void setType(MuteType type) {
        this.type = type;
    }

    public void setDelta(long delta) {
        this.delta = delta;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setZnumId(long znumId) {
        this.znumId = znumId;
    }

    public enum MuteType implements Serializable {
        NOT_MUTED(0),
        MUTED_15_MIN(1),
        MUTED_60_MIN(2),
        MUTED_8_HRS(3),
        MUTED_24_HRS(4),
        MUTED_FOREVER(5),
        CLEAR_HISTORY(6);

        /**
         * Cached once because values() returns a new array on each call; fromValue indexes it by
         * position, which works because each constant's value equals its ordinal.
         */
        private static MuteType[] VALUES = values();
        private final int value;

        MuteType(int value) {
            this.value = value;
        }

        /**
         * A value outside 0–6 throws ArrayIndexOutOfBoundsException rather than returning a
         * default.
         */
        public static MuteType fromValue(int value) {
            return VALUES[value];
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Reads the cursor's current row, so the cursor must already sit on one; a stored mute_type
     * outside the enum's range makes construction throw.
     */
    public MuteItem(Cursor cursor) {
        int idCol = cursor.getColumnIndex("mute_id");
        int jidCol = cursor.getColumnIndex("mute_item_strid");
        int convIdCol = cursor.getColumnIndex("mute_item_convid");
        int znumIdCol = cursor.getColumnIndex("mute_item_znumid");
        int typeCol = cursor.getColumnIndex("mute_type");
        int timeCol = cursor.getColumnIndex("mute_time");
        int deltaCol = cursor.getColumnIndex("mute_delta");

        setId(cursor.getLong(idCol));
        setJid(cursor.getString(jidCol));
        setConversationId(cursor.getLong(convIdCol));
        setZnumId(cursor.getLong(znumIdCol));
        setType(MuteType.fromValue(cursor.getInt(typeCol)));
        setTime(cursor.getLong(timeCol));
        setDelta(cursor.getLong(deltaCol));
    }
}
