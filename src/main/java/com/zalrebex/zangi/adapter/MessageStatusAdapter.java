/*
 * Lists who has seen or received a message, using section headers and per-user status rows in one
 * RecyclerView. getItemViewType gives 1 for a MessageStatusInfo, 0 for any other object, and -1
 * for a position outside the list. setItems also starts a background thread. For each user with no
 * matching contact, that thread looks up a profile and caches it in the ProfileService, then posts
 * a full redraw to the main thread. onBindViewHolder can then name that user from the cache
 * instead of the raw id.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.FileWorker.MessageStatus;
import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.sms.info.MessageStatusInfo;
import com.zalrebex.zangi.core.services.impl.ProfileService;
import com.zalrebex.zangi.core.utils.AppUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.managers.ContactsManagerHelper;
import com.zalrebex.zangi.screens.messageinfo.MessageStatusInfoHolder;
import com.zalrebex.zangi.screens.viewholders.MessageStatusSectionHolder;
import com.zalrebex.zangi.screens.sms.MessageStatusFragment;
import com.zalrebex.zangi.screens.utils.ContactAvatarLoader;
import com.zalrebex.zangi.utils.TimeFormatter;
import com.zalrebex.zangi.utils.UiHelper;

import java.util.ArrayList;
import java.util.List;

public class MessageStatusAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final String tag = MessageStatusAdapter.class.getCanonicalName();

    private List<Object> items = new ArrayList<Object>();

    private final Context context;
    private ContactAvatarLoader avatarLoader;

    public MessageStatusAdapter(Context context) {
        this.context = context;
        avatarLoader = new ContactAvatarLoader(context, R.drawable.ic_default_contact_avatar);
    }

    /**
     * Each call starts a new thread, and an earlier thread keeps walking the list it was given.
     */
    private void loadProfiles(final List<Object> items) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The handler is bound to the main looper so that notifyDataSetChanged runs on the
                // UI thread.
                final Handler handler = new Handler(Looper.getMainLooper());
                for (Object obj : items) {
                    if (obj instanceof MessageStatusInfo) {
                        MessageStatusInfo statusInfo = (MessageStatusInfo) obj;
                        try {
                            String destination = statusInfo.getUserId();
                            Profile profile = null;
                            Contact contact = null;
                            ContactNumber contactNumber;
                            // An id containing "@" goes in as getContactNumber(null, id), and any
                            // other id as getContactNumber(id, null).
                            if (destination.contains("@")) {
                                contactNumber = ZangiEngine.getInstance().getContactService().getContactNumber(null, destination);
                            } else {
                                contactNumber = ZangiEngine.getInstance().getContactService().getContactNumber(destination, null);
                            }
                            if (contactNumber != null) {
                                contact = contactNumber.getFirstContact();
                            }
                            // The id is parsed against the account's identity zip code. The result
                            // is used only for the profile search when no contact matched.
                            String phoneNumber = AppUtils.parsePhoneNumberWithoutPlus(destination, AppUtils.getIdentityZipCode(), true);

                            // Contacts take priority: a profile is looked up and cached under the
                            // raw id only when no contact was found. onBindViewHolder checks in
                            // the same order.
                            if (contact == null) {
                                profile = NotificationHelper.getInstance().getProfileService().findProfile(phoneNumber);
                                NotificationHelper.getInstance().getProfileService().putProfile(destination, profile);
                            }

                            // One redraw is posted per status row, so names fill in as each lookup
                            // finishes instead of all at the end.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    notifyDataSetChanged();
                                }
                            });

                        }  catch (Exception e) {
                            Logger.error(tag, e.getMessage());
                        }
                    }
                }
            }
        });
        thread.start();
    }

    private Object getItemAt(int position) {
        // Positions outside the list give null instead of throwing, and getItemViewType turns that
        // null into type -1.
        if (position >= 0 && position < items.size()) {
            return items.get(position);
        } else {
            return null;
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (getItemAt(position) == null) {
            return -1;
        } else if (getItemAt(position) instanceof MessageStatusInfo) {
            return 1;
        } else {
            return 0;
        }
    }

    public void setItems(List<Object> items) {
        // A null input becomes an empty list, so neither getItemCount nor the lookup thread ever
        // sees null.
        if (items == null) {
            items = new ArrayList<Object>();
        }
        this.items = items;
        // The lookups start before the first redraw, so rows bound in the meantime show whatever
        // the profile cache already holds.
        loadProfiles(items);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Maps a header's status to its title: seen gives msg_status_seen_by, delivery gives
     * msg_status_delivered_to, and any other value gives 0.
     */
    private int getStatusTextRes(int status) {
        if (status == MessageStatus.seen.getValue()) {
            return R.string.msg_status_seen_by;
        } else if(status == MessageStatus.delivery.getValue()) {
            return R.string.msg_status_delivered_to;
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        int viewType = getItemViewType(position);
        switch (viewType) {
            case 0:
                // Type 0 covers every object that is not a MessageStatusInfo, and here it is cast
                // to a StatusHeader.
                MessageStatusFragment.StatusHeader header = (MessageStatusFragment.StatusHeader) getItemAt(position);
                if (header == null) {
                    break;
                }
                MessageStatusSectionHolder statusSectionHolder = (MessageStatusSectionHolder)viewHolder;
                statusSectionHolder.title.setText(getStatusTextRes(header.getStatus()));
                break;
            case 1:
                MessageStatusInfo msgStatusInfo = (MessageStatusInfo) getItemAt(position);
                if (msgStatusInfo == null) {
                    break;
                }
                MessageStatusInfoHolder infoHolder = (MessageStatusInfoHolder) viewHolder;
                String time = TimeFormatter.formatTime(msgStatusInfo.getStatusTime(), context);
                String destinationNick;
                String destination = msgStatusInfo.getUserId();
                // A contact found by any of its numbers supplies both name and avatar. Otherwise
                // the name is built from the profile that loadProfiles cached under this id, and
                // the avatar is loaded by the raw id.
                Contact c = ContactsManagerHelper.INSTANCE.findContactByAnyNumber(destination);
                if (c != null) {
                    destinationNick = c.getName();
                    avatarLoader.loadImage(c, infoHolder.getAvatarImage(), R.drawable.ic_default_contact_avatar);
                } else {
                    destinationNick = ProfileService.profileDisplayName(NotificationHelper.getInstance().getProfileService().getProfile(destination), destination);
                    avatarLoader.loadImage(destination, infoHolder.getAvatarImage(), R.drawable.ic_default_contact_avatar);
                }

                // This runs on every name, contact names included.
                destinationNick = UiHelper.normalizePhoneNumber(destinationNick);

                infoHolder.setName(destinationNick);
                infoHolder.setTime(time);
                break;
        }
    }

    @Override
    public  RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        // Only view types 0 and 1 build a holder. Any other type returns null.
        switch (viewType) {
            case 0: {
                View v = LayoutInflater.from(context).inflate(R.layout.msg_status_info_section_list_tiem, parent, false);
                viewHolder = new MessageStatusSectionHolder(v);
                break;
            }
            case 1: {
                View v = LayoutInflater.from(context).inflate(R.layout.msg_status_info_list_item, parent, false);
                viewHolder = new MessageStatusInfoHolder(v);
                break;
            }
        }

        return viewHolder;
    }
}
