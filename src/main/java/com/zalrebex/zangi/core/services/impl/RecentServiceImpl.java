/*
 * Keeps the recent-calls log. Adding an entry stores it and, for a missed call, raises that
 * number's missed count and the app badge, then may send a missed-call push. Reading returns the
 * stored list, or folds consecutive calls into grouped rows for display. All persistence goes
 * through getStorageService(). The single instance comes from getInstance through a holder class.
 * start and stop do no work.
 */
package com.zalrebex.zangi.core.services.impl;

import android.content.Intent;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.api.BadgeManager;
import com.zalrebex.zangi.core.api.RecentService;
import com.zalrebex.zangi.core.model.recent.CallStatus;
import com.zalrebex.zangi.core.model.recent.GroupedRecentCall;
import com.zalrebex.zangi.core.model.recent.RecentCall;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.utils.AppUtils;
import com.zalrebex.zangi.core.utils.DateFormatUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A process-wide singleton reached through getInstance. It holds no fields of its own; all state
 * lives in storage, the missed-call map and BadgeManager.
 */
public class RecentServiceImpl extends ZangiBaseService implements RecentService {

    /**
     * The holder class is first loaded on this call, so the instance is created lazily and once,
     * under the JVM's class-initialization locking.
     */
    public static RecentServiceImpl getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Returns storage's list unchanged. getRecents(false) groups calls in exactly this order.
     */
    public List<RecentCall> getRecents() {
        return getStorageService().getRecents();
    }

    @Override
    public boolean addRecent(RecentCall item, boolean pushNotify, String sessionId) {
        if (item != null) {
            if (!getStorageService().containsRecent(item.getId())) {
                // The stored normalized number is derived from the raw number with the user's own
                // zip code. The missed-call map below is still keyed by the raw number.
                String zipCode = AppUtils.getIdentityZipCode();
                item.setNormalizedNumber(AppUtils.normalizePhoneNumber(item.getNumber(), zipCode, true));
                Boolean res = getStorageService().addRecent(item);
                if ((item.getStatus() == CallStatus.MISSED || item.getStatus() == CallStatus.MISSED_GROUP_CALL) && res) {
                    // missed call count per number
                    Map<String, Integer> map = AppUtils.loadMissedCallMap(MainApplication.Companion.getMainContext());
                    // Copies the loaded counts into a new map and bumps the caller's entry. For
                    // example, {"+1555": 2} plus a missed call from "+1555" saves {"+1555": 3}. A
                    // missed call from a number not yet in the map is added with count 1.
                    Map<String, Integer> putMap = new HashMap<>();
                    boolean isPut = false;
                    if (map.keySet().size() > 0) {
                        for (String key : map.keySet()) {
                            if (key.equals(item.getNumber())) {
                                putMap.putAll(map);
                                putMap.put(key, map.get(key) + 1);
                                isPut = true;
                            }
                        }
                        if (!isPut) {
                            putMap.putAll(map);
                            putMap.put(item.getNumber(), 1);
                        }
                        AppUtils.saveMissedCallMap(putMap, MainApplication.Companion.getMainContext());
                    } else {
                        // With an empty saved map, the loaded map itself gets the first entry and
                        // is saved back.
                        map.put(item.getNumber(), 1);
                        AppUtils.saveMissedCallMap(map, MainApplication.Companion.getMainContext());
                    }
                    // The badge rises by one for every successfully stored missed call, whether or
                    // not a push is sent.
                    int badgeCount = BadgeManager.INSTANCE.getBadgeCount();
                    BadgeManager.INSTANCE.setBadgeCount((badgeCount + 1));
                    if (pushNotify) {
                        String recentRecepientNumber;
                        boolean isGroupCall = false;
                        // A group call targets the group's field name. Otherwise the target is the
                        // number with one leading "+" dropped, so "+37455" becomes "37455". The
                        // user name is stripped the same way and becomes "" when null.
                        if (item.isGroupCall()) {
                            recentRecepientNumber = item.getGroup().getFiledName();
                            isGroupCall = true;
                        } else {
                            recentRecepientNumber = item.getNumber().startsWith("+") ? item.getNumber().substring(1, item.getNumber().length()) : item.getNumber();
                        }
                        String recentUserName = item.getUserName() != null ? (item.getUserName().startsWith("+") ? item.getUserName().substring(1, item.getUserName().length()) : item.getUserName()) : "";
                        CallSession session = CallSession.getSessionById(sessionId);
                        // The push is skipped only when a session with this id exists and allows
                        // rejoin. An unknown id gives a null session, and the push is still sent.
                        if (session != null && session.rejoinAllowed) {
                            //do not send notification
                        } else {
                            ZangiEngine.getInstance().getSignalingService().getSignalingManager().missedPushNotify(recentRecepientNumber, recentUserName, item.getCallId(), isGroupCall);
                        }
                    }
                }
                return res;
            }
        }
        return false;
    }

    /**
     * Groups consecutive calls from the ordered storage list. A call joins the current group when
     * it has the same key (or the same group uid and status), falls on the same day, and does
     * not switch between missed and non-missed. For example, A missed, A missed, A answered gives
     * two groups.
     */
    @Override
    public List<GroupedRecentCall> getRecents(boolean onlyCallLogs) {
        List<GroupedRecentCall> list = new ArrayList<>();

        List<RecentCall> recentList;
        // true reads storage's call-log list instead of the full recents list.
        if (onlyCallLogs)
            recentList = getStorageService().getCallLogRecents();
        else recentList = getRecents();

        AppUtils.getIdentityZipCode();
        String key = null;
        GroupedRecentCall recent = null;
        String prevKey = null;
        Date prevDay = null;
        CallStatus prevStatus = null;
        for (RecentCall item : recentList) {
            key = item.getKey();
            // Group-call items are keyed by their number rather than by getKey.
            if (item.isGroupCall()) {
                key = item.getNumber();
            }
            // Taken before any add. In the merge branch nothing was added, so list.get(listSize -
            // 1) is the row recent already points to.
            int listSize = list.size();
            if (recent == null) {
                // The first item always opens a row. prevKey stays null until the second item,
                // which fills it from this row's recent key.
                recent = buildRecent(key, item);
                list.add(recent);
                prevDay = new Date(item.getDate());
            } else {
                if (prevKey == null) {
                    prevKey = recent.getRecentKey();
                }
                boolean prevCallSameDay = false;
                // prevDay is reset only when a row opens, so each call is compared with its row's
                // first call, not with the call just before it. getYear, getMonth and getDate use
                // the default time zone: calls at 23:59 and 00:01 land in separate rows.
                if (prevDay != null) {
                    Date day = new Date(item.getDate());
                    // Same calendar day: year, month and day of month all match.
                    if (day.getYear() == prevDay.getYear() && day.getMonth() == prevDay.getMonth() && day.getDate() == prevDay.getDate()) prevCallSameDay = true;
                }
                boolean isGroupCall = false;
                // An item with a group uid matches only a row whose group info has the same uid
                // and the same status value; the key is not used. Any other item matches when its
                // key equals prevKey.
                if (item.getGroupUid() != null && !item.getGroupUid().isEmpty()) {
                    isGroupCall = recent.getGroupInfo() != null && recent.getGroupInfo().getFiledUid() != null && recent.getGroupInfo().getFiledUid().equals(item.getGroupUid()) && recent.getStatus().getValue() == item.getStatus().getValue();
                } else isGroupCall = key != null && key.equals(prevKey);

                // Within a matching key and day, a switch between MISSED and non-MISSED opens a
                // new row. So missed, missed, answered gives two rows. A null item status falls
                // through to merging.
                if (isGroupCall && prevCallSameDay) {
                    if (isGroupCall && prevCallSameDay && item.getStatus() != null && item.getStatus().equals(CallStatus.MISSED) && prevStatus != null && !prevStatus.equals(CallStatus.MISSED)) {
                        recent = buildRecent(key, item);
                        list.add(recent);
                        prevDay = new Date(item.getDate());
                        prevKey = recent.getRecentKey();
                    } else if (isGroupCall && prevCallSameDay && item.getStatus() != null && !item.getStatus().equals(CallStatus.MISSED) && prevStatus != null && prevStatus.equals(CallStatus.MISSED)) {
                        recent = buildRecent(key, item);
                        list.add(recent);
                        prevDay = new Date(item.getDate());
                        prevKey = recent.getRecentKey();
                    } else {
                        recent = list.get(listSize - 1);
                    }
                } else {
                    // A different key or a new day always opens a new row.
                    recent = buildRecent(key, item);
                    list.add(recent);
                    prevDay = new Date(item.getDate());
                    prevKey = recent.getRecentKey();
                }
            }
            // The status is recorded before addCall, so the next item compares against this one.
            // Every item, including one that opened a row, is passed to addCall on its row.
            prevStatus = item.getStatus();
            recent.addCall(item);
        }
        return list;
    }

    /**
     * Initialized by the JVM on first access, which gives getInstance its lazy, one-time creation.
     */
    private static class SingletonHolder {
        private static final RecentServiceImpl INSTANCE = new RecentServiceImpl();
    }

    @Override
    public void clearRecents() {
        // The badge is zeroed and the broadcast is sent before storage is cleared. Any receiver
        // registered for this action hears about the reset.
        BadgeManager.INSTANCE.setBadgeCount(0);
        Intent intent = new Intent("com.zalrebex.elloapp.ScreenRecent.badge");
        MainApplication.Companion.getMainContext().sendBroadcast(intent);
        getStorageService().clearRecents();
    }

    @Override
    public void removeRecent(String calleeNumber) {
        // Removal is delegated by number; which entries match is decided in storage.
        getStorageService().removeRecent(calleeNumber);
    }

    @Override
    public boolean start() {
        // No setup is needed, so starting always reports success.
        return true;
    }

    @Override
    public boolean stop() {
        // Nothing is released, so stopping always reports success.
        return true;
    }

    /**
     * Copies the head call's number, call id, status, date, group info, recent key and duration
     * into a new row. It also formats the date for display with the app context.
     */
    private GroupedRecentCall buildRecent(String key, RecentCall recentCallCell) {
        GroupedRecentCall recentItem = new GroupedRecentCall();
        recentItem.setNumber(recentCallCell.getNumber());
        recentItem.setCallId(recentCallCell.getCallId());
        recentItem.setStatus(recentCallCell.getStatus());
        recentItem.setDate(recentCallCell.getDate());
        recentItem.setGroupInfo(recentCallCell.getGroupInfo());
        recentItem.setRecentKey(recentCallCell.getRecentKey());
        String dateString = DateFormatUtils.formatDateTime(recentItem.getDate(), MainApplication.Companion.getMainContext());
        recentItem.setDateString(dateString);
        recentItem.setDuration(recentCallCell.getDuration());
        return recentItem;
    }
}
