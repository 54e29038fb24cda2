/*
 * Shows the contact list in a RecyclerView and, depending on ContactsScreenType, either opens a
 * contact's info screen or lets the user pick ContactNumber entries for a chat, a new group, a
 * group call, a new channel or an existing group. Picks live in selectedNumbers, keyed by ids from
 * idCounter; each pick also adds an avatar chip to groupMembersLayout whose view id is that same
 * key, so toggleContactSelection, the chip click handler and handleConfirm all read and change one
 * shared map. Numbers missing from the local list are resolved by a blocking nickname search on a
 * worker thread, and the results are posted back to the UI thread. onCreateView builds the adapter
 * and any preselection, and onPrepareOptionsMenu creates the search and confirm items that later
 * handlers use. onViewCreated creates the receivers and observers; onResume registers the
 * load-failure receiver, onPause unregisters it, and onDestroy releases the rest.
 */
package com.zalrebex.zangi.screens.contacts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.AbstractZangiActivity;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.actions.ContactListAction;
import com.zalrebex.zangi.adapter.AledtDialogAdapter;
import com.zalrebex.zangi.adapter.ContactsAdapter;
import com.zalrebex.zangi.calls.CallHelper;
import com.zalrebex.zangi.core.calc.ContactInfo;
import com.zalrebex.zangi.core.database.ContactCache;
import com.zalrebex.zangi.core.enums.ZangiFilter;
import com.zalrebex.zangi.core.managers.ChannelRoomManager;
import com.zalrebex.zangi.core.managers.ConferenceManager;
import com.zalrebex.zangi.core.managers.GroupCommand;
import com.zalrebex.zangi.core.managers.RoomManager;
import com.zalrebex.zangi.core.managers.RoomModel;
import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.model.contact.ContactFavoriteNumber;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.contact.ContactWrapper;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.http.ProfileSearchObject;
import com.zalrebex.zangi.core.model.http.SearchWithNickNameRequestUserModel;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.sms.Channel;
import com.zalrebex.zangi.core.model.sms.ChannelAccessType;
import com.zalrebex.zangi.core.model.sms.ChatMember;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.MemberConfigeState;
import com.zalrebex.zangi.core.model.sms.MemberRole;
import com.zalrebex.zangi.core.model.sms.ZangiGroup;
import com.zalrebex.zangi.core.services.impl.ContactsSyncService;
import com.zalrebex.zangi.core.services.impl.HttpServiceImpl;
import com.zalrebex.zangi.core.services.impl.ImportContactsManager;
import com.zalrebex.zangi.core.services.impl.PreferencesService;
import com.zalrebex.zangi.core.services.impl.ProfileService;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.utils.AppUtils;
import com.zalrebex.zangi.core.utils.sync.ContactChangeNotifier;
import com.zalrebex.zangi.iGospel.fragments.NewChannelFragment;
import com.zalrebex.zangi.interfaces.ItemClickListener;
import com.zalrebex.zangi.interfaces.PickListener;
import com.zalrebex.zangi.items.AnimationControl;
import com.zalrebex.zangi.managers.ContactsManagerHelper;
import com.zalrebex.zangi.managers.InvitationSender;
import com.zalrebex.zangi.screens.AvatarImageView;
import com.zalrebex.zangi.screens.BaseFragmentActivity;
import com.zalrebex.zangi.screens.BaseZangiFragment;
import com.zalrebex.zangi.screens.ConversationTitleView;
import com.zalrebex.zangi.screens.GroupChatRoundAvatar;
import com.zalrebex.zangi.screens.GroupMembersActivity;
import com.zalrebex.zangi.screens.ZangiConversationManager;
import com.zalrebex.zangi.screens.listeners.ToggleListener;
import com.zalrebex.zangi.screens.sms.ChannelErrorHandler;
import com.zalrebex.zangi.screens.sms.SmsConversationScreen;
import com.zalrebex.zangi.screens.utils.ImageLoader;
import com.zalrebex.zangi.utils.AlertDialogHelper;
import com.zalrebex.zangi.utils.MediaFileUtils;
import com.zalrebex.zangi.utils.UiHelper;
import com.zalrebex.zangi.utils.UiUtils;
import com.google.gson.Gson;

import androidx.core.view.MenuItemCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;

import org.jsoup.internal.StringUtil;

public class ContactsTabFragment extends BaseZangiFragment implements ItemClickListener, RoomModel, ToggleListener {
    /**
     * Serves both as the screen tag passed to setScreenTag in the constructor and as the logging
     * tag, including from the static UpdateContactsTask and sendContactsUpdatedBroadcasts.
     */
    private static String TAG = ContactsTabFragment.class.getCanonicalName();
    /**
     * Decides almost every branch in this class. It can be replaced by setScreenArgs, by the
     * FOR_WHICH_SCREEN intent extra read in onCreateView, or by switchScreen.
     */
    private ContactsScreenType screenType = ContactsScreenType.CONTACTS_TAB;
    /**
     * Read only as a Conversation: handleConfirm's GROUP_INFO branch, isNotGroupMember and
     * onConversationInfoChanged all treat it as the group being edited.
     */
    private Object screenData = null;
    /**
     * Holds the last text from onQueryTextChange so that refreshContactList can apply the same
     * query again after the list is rebuilt; resetSearch sets it back to empty.
     */
    private String searchQuery = "";
    /**
     * Consulted only by updateEmptyView. refreshContactList sets it to all when contactsFilter is
     * NON_ZANGI and to zangi otherwise, so only the zangi value can bring up the no-contacts view.
     */
    private ContactsListFilter listFilter = ContactsListFilter.zangi;
    /**
     * Persisted under the preference key lastSelectedMenuOption, and read back from there in
     * onCreateView and again in every onPrepareOptionsMenu call.
     */
    private ZangiFilter contactsFilter = ZangiFilter.ALL;
    private ContactsAdapter contactsAdapter;
    private LinearLayoutManager layoutManager;
    private MenuItem searchMenuItem, confirmMenuItem;
    /**
     * Created lazily by updateSelectionState. It maps a contact id to its checked flag, and the
     * whole map is handed to the adapter through setCheckedIds after each change.
     */
    private HashMap<Long, Boolean> addGroupState;
    private RecyclerView contactsRecycler;
    private TextView abcLetterView;
    /**
     * Chooses between the selectable and the full contact lists in refreshContactList and is
     * passed on to the adapter; onCreateView and switchScreen set it.
     */
    private boolean multiSelect;
    /**
     * Set by refreshContactList to whether ContactChangeNotifier reports a non-zero contact count;
     * showNoContactsView uses it to decide whether tvNoContact is shown.
     */
    private boolean hasZangiContacts;
    /**
     * Each key serves both as the map key and as the view id of that number's chip in
     * groupMembersLayout, so a deselection has to remove the map entry and the view with the same
     * key. The same map instance is given to the adapter in onCreateView.
     */
    private Map<Integer, ContactNumber> selectedNumbers = new HashMap<>();
    /**
     * Filled by addZangiNumbers, which keeps only entries whose isZangi() returns 1.
     */
    private List<ContactNumber> zangiNumbers = new ArrayList<>();
    /**
     * Source of the selectedNumbers keys. addAndGet(1) increments before it returns, so the first
     * key is 1 and keys keep rising for the life of the fragment, even after deselections.
     */
    private AtomicInteger idCounter = new AtomicInteger();
    private LinearLayout groupMembersLayout;
    private HorizontalScrollView membersScrollView;
    /**
     * Members already in the group, taken from sharedMembers in onCreateView. While it is set,
     * chip clicks for those members are ignored; handleConfirm sets it to null after using it to
     * drop existing members from the selection.
     */
    private List<ChatMember> groupMemberList;
    /**
     * This field and the next two come from intent extras in onCreateView and drive the delayed
     * preselection at the end of that method.
     */
    private String selectedNumber = null;
    private String selectedEmail = null;
    private String selectedContactExtId = null;
    private LinearLayout loaderBar;
    private LinearLayout notConnectedLayout;
    private ImageLoader defaultAvatarLoader;
    private boolean searchEnabled = true;
    private LinearLayout inviteLayout;
    private ScrollView permissionLayout;
    private TextView zangiContactPlace;
    private TextView inviteTitle;
    private TextView inviteText;
    private TextView tvNoFound;
    private TextView tvNoContact;
    private LinearLayout progressLayout;
    private Conversation channelConversation;
    /**
     * When set through setToolbarController, updateTitle and the search focus listener report to
     * this host instead of the activity toolbar.
     */
    private ContactsTitleHost titleHost;
    private Menu optionsMenu;
    private Toolbar toolbar;
    private BroadcastReceiver contactLoadFailedReceiver;
    /**
     * Set only after onResume has registered contactLoadFailedReceiver, so onPause unregisters it
     * only when a matching registration exists.
     */
    private boolean contactLoadFailedRegistered = false;
    private BroadcastReceiver avatarUpdateReceiver;
    PickListener selectionListener;
    /**
     * Static hand-off from the screen that opens this picker. onCreateView copies it into
     * groupMemberList and then sets it to null, so the list is used by one fragment instance only.
     */
    public static List<ChatMember> sharedMembers;
    /**
     * The ContactNumber of each member already in the group, built in onCreateView. In GROUP_INFO,
     * toggleContactSelection shows a notice instead of deselecting these numbers.
     */
    private List<ContactNumber> existingMembers;
    /**
     * Assigned in onViewCreated and attached to the confirm item in onPrepareOptionsMenu; it
     * forwards to handleConfirm.
     */
    MenuItem.OnMenuItemClickListener confirmClickListener;
    /**
     * Upper bound on selectedNumbers: 3 for GROUP_CALL and 1000 otherwise, set in onCreateView,
     * with updateTitle setting it to 3 again for GROUP_CALL. toggleContactSelection refuses a new
     * pick once the size equals it.
     */
    int maxMembers;

    /**
     * A click and long-click callback pair for Contact rows, exposed through
     * getContactClickListener.
     */
    public interface ContactClickListener {
        void onContactClick(Contact contact);

        void onContactLongClick(Contact contact);
    }

    /**
     * Callbacks to whatever hosts the title bar, so this fragment can set title and status text
     * and report whether the search view collapsed.
     */
    public interface ContactsTitleHost {
        void refreshTitle();

        void setStatus(ConversationTitleView.StatusState state, Object status);

        void onSearchFocusChanged(boolean searchCollapsed);

        void setTitle(String title);
    }

    /**
     * A long click always opens the favourite removal dialog. A plain click selects the contact on
     * the picking screens listed below; on any other screen it passes the identifier to
     * selectionListener, or opens the contact's info screen when no listener is set.
     */
    ContactClickListener contactClickListener = new ContactClickListener() {
        @Override
        public void onContactLongClick(Contact contact) {
            showFavoriteRemoveDialog(contact);
        }

        @Override
        public void onContactClick(Contact contact) {
            // Unlike onItemClicked, CREATE_GROUP and CREATE_CHANNEL fall into the default branch
            // here, so on those screens a click on a Contact row goes to the pick listener or the
            // info screen.
            switch (screenType) {
                case SINGLE_CHAT:
                case GROUP_CHAT:
                case GROUP_CALL:
                case GROUP_INFO:
                    onContactSelected(contact);
                    break;
                default:
                    String identifire = contact.getIdentifire();
                    if (selectionListener != null) {
                        selectionListener.onPick(identifire, null);
                    } else {
                        openContactInfo(contact);
                    }
                    break;
            }
        }
    };

    /**
     * Several checks compare ordinal() values instead of the constants themselves, which gives the
     * same result as long as each constant is compared with itself.
     */
    public enum ContactsScreenType {
        CONTACTS_TAB, FORWARD_SCREEN, SINGLE_CHAT, GROUP_CHAT, GROUP_INFO, GROUP_CALL, CONTACTS_TAB_With_BUTTONS, CREATE_CHANNEL, CREATE_GROUP
    }

    /**
     * Only all and zangi are ever assigned in this class.
     */
    private enum ContactsListFilter {
        all, zangi, favorite, search
    }

    /**
     * Sets the screen tag and tab type on the base fragment; the screen arguments come later
     * through setScreenArgs or the host intent.
     */
    public ContactsTabFragment() {
        setScreenTag(TAG);
        setScreenType(ScreenType.TAB_CONTACTS);
    }

    /**
     * Runs on the worker thread started by onContactSelected, because the HTTP search blocks. Each
     * UI change goes through runOnUiThread. The flow: hide progress; on an ok result with an empty
     * body, show no results; otherwise take the first hit, reject it when its number contains the
     * user's own username or is blocked, build a ContactNumber with a Profile, sync the profile
     * cache, and finally add the number to the selection.
     */
    private void searchAndAddContact(final String number, final String nickname, final ContactWrapper wrapper) {
        ServiceResult<ArrayList<SearchWithNickNameRequestUserModel>> serviceResult = null;
        List<SearchWithNickNameRequestUserModel> list = new ArrayList<>();
        List<String> numberList = new ArrayList<>();

        // When offline, no request is made; the else branch at the end hides the progress overlay
        // and shows the not-connected message.
        if (isNetworkConnected()) {
            serviceResult = HttpServiceImpl.getInstance().searchByNickName(buildSearchJson(number));
            if (getActivity() != null && getActivity() != null) {
                // The progress overlay is hidden as soon as the request returns, before the result
                // is checked, so every outcome below starts with the overlay gone.
                getActivity().runOnUiThread(() -> hideProgress());
            }

            if (serviceResult != null && serviceResult.isOk()) {
                list = serviceResult.getBody();
                if (serviceResult.getBody().isEmpty()) {
                    if (getActivity() != null && getActivity() != null) {
                        getActivity().runOnUiThread(() -> showNoResults());
                    }
                } else {
                    // Only the first search hit is used; any others in the body are ignored.
                    SearchWithNickNameRequestUserModel searchObj = list.get(0);
                    // nickname is the IDENTITY_USERNAME config value read by onContactSelected. A
                    // plain substring match against the hit's number is treated as the user
                    // selecting themselves.
                    if (searchObj.getNumber() != null && searchObj.getNumber().contains(nickname)) {
                        getActivity().runOnUiThread(() -> {
                            showCustomToastText(MainApplication.Companion.getContext(), MainApplication.Companion.getContext().getString(R.string.you_are_already_in_this_chat));
                        });
                    } else {
                        // A hit whose number is on the block list is refused with a toast instead
                        // of being added.
                        boolean isBlocked = NotificationHelper.getInstance().getBlockListService().getBlockedNumber(searchObj.getNumber()) != null;
                        if (isBlocked && getActivity() != null && getActivity() != null) {
                            getActivity().runOnUiThread(() -> showBlockedError());
                        } else {
                            // The new entry uses the hit's number for both number and full number
                            // and stores the hit's nickname in the email field. It is flagged with
                            // setZangi(1), which lets it through the later selection checks.
                            ContactNumber contactNumberAdd = new ContactNumber();
                            contactNumberAdd.setNumber(searchObj.getNumber());
                            contactNumberAdd.setEmail(searchObj.getNickname());
                            contactNumberAdd.setFullNumber(searchObj.getNumber());
                            contactNumberAdd.setZangi(1);
                            Profile profile = new Profile();
                            profile.setFirstName(searchObj.getFirstname());
                            profile.setLastName(searchObj.getLastname());
                            profile.setImg(searchObj.getAvatarHash());

                            // Cache sync: when no profile is stored for the number, the new
                            // profile is saved with state 2 and a names-and-avatar update is
                            // requested. Otherwise the profile is updated only when the names
                            // differ, and the avatar only when the image hash differs.
                            Profile cacheProfile = getServiceHandler().getProfile(contactNumberAdd.getFullNumber());
                            if (cacheProfile == null) {
                                profile.setState(2);

                                ZangiEngine.getInstance().getProfileStorage().saveProfile(profile, contactNumberAdd.getFullNumber());
                                ProfileService.getInstance().updateProfileNames(profile, contactNumberAdd.getFullNumber(), "avatar");
                            } else {
                                // Because && binds tighter than ||, this reads: the display name
                                // differs from the cached first name, or the new last name is
                                // non-empty and differs from the cached one. An empty new last
                                // name alone never triggers the update.
                                if (!profile.getDisplayName().equals(cacheProfile.getFirstName()) || !TextUtils.isEmpty(profile.getLastName()) && !profile.getLastName().equals(cacheProfile.getLastName())) {
                                    profile.setState(2);
                                    getServiceHandler().updateProfile(profile, contactNumberAdd.getFullNumber());
                                }
                                // A null cached image becomes an empty string so the comparison
                                // below has a non-null argument; any non-null new hash that
                                // differs then triggers the avatar refresh.
                                if (cacheProfile.getImg() == null) {
                                    cacheProfile.setImg("");
                                }
                                if (profile.getImg() != null && !profile.getImg().equals(cacheProfile.getImg())) {
                                    ProfileService.getInstance().updateProfileNames(profile, contactNumberAdd.getFullNumber(), "avatar");
                                }
                            }
                            // The freshly built profile, not the cached one, is what the selection
                            // chip will fall back to for its name.
                            contactNumberAdd.setProfile(profile);

                            if (getActivity() != null && getActivity() != null) {
                                // addContactNumber changes views, so it is posted to the UI
                                // thread; it is skipped if the fragment has lost its activity
                                // during the request.
                                getActivity().runOnUiThread(() -> addContactNumber(wrapper, contactNumberAdd));
                            }
                        }
                    }
                }
            } else {
                // Maps the server message to a string: INTERNAL_ERROR gives internal_error,
                // EMPTY_REQUEST gives no_results, and any other message, a null message or a null
                // result keeps not_connected_system_error.
                int errorMsg = R.string.not_connected_system_error;
                if (serviceResult != null && serviceResult.getMessage() != null) {
                    switch (serviceResult.getMessage()) {
                        case "INTERNAL_ERROR":
                            errorMsg = R.string.internal_error;
                            break;
                        case "EMPTY_REQUEST":
                            errorMsg = R.string.no_results;
                            break;
                    }
                } else {
                    errorMsg = R.string.not_connected_system_error;
                }

                if (getActivity() != null && getActivity() != null) {
                    // Copied into a final local because the lambda can only capture effectively
                    // final variables and errorMsg is reassigned above.
                    int finalErrorMsg = errorMsg;
                    getActivity().runOnUiThread(() -> showErrorMessage(finalErrorMsg));
                }
            }
        } else {
            if (getActivity() != null && getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    hideProgress();
                    showNotConnected();
                });
            }
        }
    }

    private void showNotConnected() {
        showInfoMessage(R.string.not_connected);
    }

    /**
     * Called through runOnUiThread from the search thread, since the overlay is a view.
     */
    private void hideProgress() {
        progressLayout.setVisibility(View.GONE);
    }

    /**
     * Runs on the main handler through infoChanged. If the conversation being edited switches to
     * adding members by admins only while the user is a plain MEMBER, the picker can no longer add
     * anyone, so it calls onBackPressed twice to unwind two back steps of the host.
     */
    private void onConversationInfoChanged(Conversation obj) {
        if (screenData instanceof Conversation) {
            Conversation conversation = (Conversation) screenData;
            if (conversation.getConversationJid() != null && (conversation.getConversationJid().equals(obj.getConversationJid()))) {
                // All three conditions must hold; a null getMe() leaves the screen open.
                if (obj.getAddMemberState() == MemberConfigeState.ONLY_ADMINS
                        && obj.getMe() != null
                        && obj.getMe().getMemberType() == MemberRole.MEMBER) {
                    if (getActivity() != null) {
                        getActivity().onBackPressed();
                        getActivity().onBackPressed();
                    }
                }
            }
        }
    }

    private void showCouldNotAddBlocked() {
        showCustomToastRes(getActivity(), R.string.could_not_add_blocked_num);
    }

    /**
     * Creates the receivers and adds the NotificationCenter observers. Only the observers are
     * registered here: avatarUpdateReceiver is registered by onViewCreated right after this call,
     * and contactLoadFailedReceiver by onResume.
     */
    private void registerReceivers() {
        // Refreshes the empty-state views when a contact load failure is broadcast; its
        // registration follows the onResume and onPause pair.
        contactLoadFailedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.info(TAG, "!!!!!INFO_CONTACT_LOAD_FAILED");
                refreshEmptyState();
            }
        };

        NotificationCenter notificationCenter = NotificationCenter.INSTANCE;
        // Each observer is registered with this fragment as owner, so the single
        // removeObserver(this) in onDestroy drops all three.
        notificationCenter.addObserver(this, NotificationCenter.NotificationId.ADD_FAVORITE, this::onFavoriteAdded);
        BroadcastReceiver UpdateBroadcast = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String newlyChangedContactExtId = intent.getStringExtra("com.zalrebex.elloapp.updatedcontactextid");
                // Changed row ids arrive as an Integer list, while the extra read above carries a
                // single external id.
                ArrayList<Integer> newlyChangedIds = intent.getIntegerArrayListExtra("com.zalrebex.elloapp.updateContactListUI_EXTID");

                // Clearing the recycled view pool forces rows to be rebound from scratch instead
                // of reusing holders with stale content, and the background task then broadcasts
                // the changes and reapplies the filter.
                if (newlyChangedIds != null && newlyChangedIds.size() > 0) {
                    contactsRecycler.getRecycledViewPool().clear();
                    new UpdateContactsTask().executeOnExecutor(MainApplication.Companion.getMainExecutor(), contactsAdapter, newlyChangedIds, contactsFilter);
                }

                Logger.info(TAG, "!!!!!UPDATE_CONTACT_LIST_UI_KEY " + newlyChangedContactExtId);
                if (newlyChangedContactExtId != null) {
                    refreshContactRow(newlyChangedContactExtId);
                }
                refreshEmptyState();
            }
        };
        // CONTACT_LIST_CHANGED and CONTACT_FINISH_IMPORT both rebuild the list through
        // refreshContactList(false), which keeps the adapter's current filter and mode.
        notificationCenter.addObserver(this, NotificationCenter.NotificationId.CONTACT_LIST_CHANGED, this::onContactListChanged);
        notificationCenter.addObserver(this, NotificationCenter.NotificationId.CONTACT_FINISH_IMPORT, this::onContactImported);
        // Any avatar update redraws the whole list, since the broadcast does not say which row
        // changed.
        avatarUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                contactsAdapter.notifyDataSetChanged();
            }
        };
    }

    /**
     * Called on the UI thread from onSearchContactClicked; it toggles the number and then
     * refreshes only the clicked row position.
     */
    private void addSearchedContact(ContactWrapper wrapper, ContactNumber existsNumber, int position) {
        Boolean isSelected = toggleContactSelection(wrapper, null, existsNumber);
        updateSelectionState(wrapper, isSelected);
        contactsAdapter.notifyItemChanged(position);
    }

    /**
     * Returns early when checkContactsAccess(false, null) is true or when anything is selected.
     * Example: access false and 0 selected shows the permission view; access false and 2 selected
     * leaves the screen as it is.
     */
    private void updateFavoritesState() {
        ContactsSyncService contactsService = ContactsSyncService.INSTANCE;
        // Passing false only queries the access state; the permission button's listener in
        // onCreateView passes true.
        boolean isZangiOrNonConfigured = (contactsService.checkContactsAccess(false, null));
        boolean isNoPermission = selectedNumbers.size() < 1;
        if (isZangiOrNonConfigured || !isNoPermission) {
            return;
        }
        showPermissionView();
    }

    /**
     * Needs confirmMenuItem, so it may be called only after onPrepareOptionsMenu has run. It makes
     * confirm visible, pushes the new type and mode to the adapter, reapplies an empty query and
     * refreshes the title.
     */
    private void switchScreen(ContactsScreenType screenType, boolean isMultiSelect) {
        this.screenType = screenType;
        multiSelect = isMultiSelect;
        confirmMenuItem.setVisible(true);
        contactsAdapter.setListType(screenType);
        contactsAdapter.setMultiSelect(multiSelect);
        // An empty query shows the full list for the new mode, whatever text the search view still
        // holds.
        contactsAdapter.getFilter().filter("");
        updateTitle();
    }

    /**
     * Restores resizing of the window when the keyboard opens; setSoftInputAdjustNothing is its
     * counterpart while the search field has focus.
     */
    private void setSoftInputResize() {
        if (getActivity() != null) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /**
     * Runs on the main thread, posted from sendCreateChannelResult. There are three outcomes: a
     * connection error shows an alert; no error, or an error equal to the NONE ordinal, together
     * with a room name matching this conversation's jid opens the conversation; anything else goes
     * to ChannelErrorHandler with the raw error value.
     */
    private void handleCreateChannelResponse(final Map map, final Conversation conversation) {
        if (map.get("connection") != null && map.get("connection").equals("error")) {
            showAlertMessage(R.string.not_connected_system_error);
        } else if ((map.get("error") == null || ((Integer) map.get("error")).intValue() == ChannelRoomManager.ChannelErrorsEnum.NONE.ordinal()) && conversation != null && conversation.getConversationJid().equals(map.get("roomName"))) {
            // Paid channels are marked visible, and sensitive channels start with chat paused,
            // before the conversation screen opens.
            if (conversation.getZangiGroup() != null && conversation.getZangiGroup().getChannel() != null && conversation.getZangiGroup().getChannel().getChannelAccessType() == ChannelAccessType.PAID) {
                ZangiConversationManager.INSTANCE.setConversationVisible(true);
            }
            if (conversation.isSensitiveChannel()) {
                ZangiConversationManager.INSTANCE.setChatPaused(true);
            }
            openConversation(conversation);
        } else {
            // This branch is also reached when the error is NONE but the conversation is null or
            // the room name does not match.
            ChannelErrorHandler.INSTANCE.handleChannelError(getContext(), map.get("error"));
        }
    }

    /**
     * Accepts a ContactFavoriteNumber or a ContactWrapper and ignores every other type. A wrapper
     * is handled by the first present part: a contact object, a favourite object, or an unmatched
     * search string that is resolved locally or by a server search.
     */
    private void onContactSelected(Object object) {
        if (object == null) {
            return;
        }
        boolean isSelected = false;
        // A favourite number is toggled only when it is flagged isZangi 1 and has a first contact;
        // the wrapper passed on is null, so no row state is recorded.
        if (object instanceof ContactFavoriteNumber) {
            ContactFavoriteNumber contactNumber = (ContactFavoriteNumber) object;

            // Numbers not flagged isZangi 1 cannot be picked, so the click is ignored.
            if (contactNumber.isZangi() != 1) {
                return;
            }
            Contact contact = contactNumber.getFirstContact();
            if (contact == null) {
                return;
            }
            isSelected = toggleContactSelection(null, contact, contactNumber);
            updateSelectionState(null, isSelected);
        } else if (object instanceof ContactWrapper) {
            final ContactWrapper wrapper = (ContactWrapper) object;
            Contact contact = wrapper.getContactObj();
            if (contact != null) {
                contact = wrapper.getContactObj();
                // Only the contact's numbers flagged for this service count. With one number it is
                // toggled directly, with several a chooser opens, and with none the click does
                // nothing.
                List<ContactNumber> zangiNumberList = contact.getOnlyZangiNumbersList();
                // The user's own contact entry is refused with the same toast as picking one's own
                // number.
                if (contact.isMe()) {
                    showCustomToastText(MainApplication.Companion.getContext(), MainApplication.Companion.getContext().getString(R.string.you_are_already_in_this_chat));
                    return;
                }
                if (zangiNumberList != null && zangiNumberList.size() == 1) {
                    isSelected = toggleContactSelection(wrapper, contact, zangiNumberList.get(0));
                    updateSelectionState(wrapper, isSelected);
                } else if (zangiNumberList != null && zangiNumberList.size() > 0) {
                    final Contact finalContact = contact;
                    final List<ContactNumber> arrayList = zangiNumberList;
                    // The chooser's which index is read from zangiNumberList, so the picked number
                    // is the list entry at the tapped row position.
                    final AledtDialogAdapter adapter = new AledtDialogAdapter(getActivity(), finalContact, AledtDialogAdapter.ListType.ZANGI_CONTACTS);
                    AlertDialog.Builder builder = AlertDialogHelper.createAlertBuilder(getActivity());
                    builder.setTitle(R.string.choose_number);
                    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog result is applied through the same toggle and update pair
                            // as a direct pick.
                            boolean isSelected = toggleContactSelection(wrapper, finalContact, arrayList.get(which));
                            updateSelectionState(wrapper, isSelected);
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.setCanceledOnTouchOutside(true);
                    alert.show();
                    // The width is fixed at 310 dp, converted to pixels, once the dialog is
                    // showing; the height wraps its content.
                    alert.getWindow().setLayout(UiHelper.dpToPxInt(310), ViewGroup.LayoutParams.WRAP_CONTENT);
                    AlertDialogHelper.setCurrentDialog(alert);
                }
            } else if (wrapper.getFavoriteObj() != null) {
                // A favourite wrapper toggles every number of the contact in turn and stops at the
                // first toggle that returns false. Example: two unselected numbers are both added
                // and the row ends checked; if the first was already selected it is removed, the
                // second is not yet selected, so the result is false and the loop stops.
                contact = wrapper.getFavoriteObj();
                if (contact != null && contact.isZangi() && contact.getContactNumbers().size() > 0) {
                    for (ContactNumber contactNumber : contact.getContactNumbers()) {
                        isSelected = toggleContactSelection(wrapper, contact, contactNumber);
                        if (!isSelected) {
                            break;
                        }
                    }
                    updateSelectionState(wrapper, isSelected);
                }
            } else if (wrapper.getNotFinded() != null) {
                // An unmatched string is first looked up in the local store by email or by number
                // before any server search.
                ContactNumber existsNumber = null;
                String notFindedStr = wrapper.getNotFinded();
                if (notFindedStr != null && notFindedStr.contains("@") && notFindedStr.contains(" ")) {
                    notFindedStr = notFindedStr.replace(" ", "");
                }

                // jsoup's StringUtil.isNumeric accepts only a non-empty string made wholly of
                // digits, so anything else is looked up as an email.
                if (!StringUtil.isNumeric(notFindedStr)) {
                    existsNumber = getServiceHandler().getContactNumber(null, notFindedStr);
                } else {
                    existsNumber = getServiceHandler().getContactNumber(notFindedStr, null);
                }
                // A stored number with no contact found in ContactChangeNotifier is discarded,
                // which sends this pick down the server search path.
                if (existsNumber != null && (ContactChangeNotifier.INSTANCE.findContact(existsNumber.getFullNumber(), existsNumber.getEmail())) == null) {
                    existsNumber = null;
                }
                if (existsNumber == null) {
                    // The formatted number is used only for the self check; the search thread
                    // receives the unformatted string.
                    final String number = AppUtils.formatNumber(notFindedStr, AppUtils.getCountryCode(), false);
                    final String nickname = ZangiEngine.getInstance().getConfigService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);
                    // Refuses the pick when the formatted number contains the user's own identity
                    // username.
                    if (number != null && number.contains(nickname)) {
                        showCustomToastText(MainApplication.Companion.getContext(), MainApplication.Companion.getContext().getString(R.string.you_are_already_in_this_chat));
                        return;
                    }
                    // The overlay is shown before the thread starts and is hidden by
                    // searchAndAddContact once the request returns or the network check fails.
                    progressLayout.setVisibility(View.VISIBLE);
                    final String finalNotFinded = notFindedStr;
                    // The search runs on a plain new thread because it performs a blocking HTTP
                    // call; its UI work is posted back from there.
                    new Thread(() -> searchAndAddContact(finalNotFinded, nickname, wrapper)).start();
                } else {
                    // Attaching the found contact to the wrapper lets updateSelectionState record
                    // and refresh this row by contact id.
                    final Contact contactObj = ContactChangeNotifier.INSTANCE.findContact(existsNumber.getFullNumber(), existsNumber.getEmail());
                    if (contactObj != null) {
                        wrapper.setContactObj(contactObj);
                    }
                    // A known number not flagged isZangi 1 is silently ignored.
                    if (existsNumber.isZangi() == 1) {
                        isSelected = toggleContactSelection(wrapper, null, existsNumber);
                        updateSelectionState(wrapper, isSelected);
                    }
                }
            }
        }
    }

    /**
     * Callback for the create-channel request; it may run off the main thread, so the handling is
     * posted to the main handler.
     */
    private Unit sendCreateChannelResult(final Conversation conversation, final Map map) {
        Logger.info("CREATE_CHANNEL", "sendCreateChannelOnServer response == " + map);
        MainApplication.Companion.getMainHandler().post(() -> handleCreateChannelResponse(map, conversation));

        // Returns null because the caller's lambda discards the Unit result.
        return null;
    }

    /**
     * Reuses the stored ContactNumber for the hit's number and email when one exists, otherwise
     * starts a new one. Either way it overwrites the identity fields from the search hit, flags it
     * isZangi 1, syncs the profile cache as searchAndAddContact does, and attaches the newly built
     * profile.
     */
    private ContactNumber createContactNumber(SearchWithNickNameRequestUserModel searchWithNickNameRequestUserModel) {
        ContactNumber contactNumber = ZangiEngine.getInstance().getContactService().getContactNumber(searchWithNickNameRequestUserModel.getNumber(), searchWithNickNameRequestUserModel.getEmail());
        if (contactNumber == null) {
            contactNumber = new ContactNumber();
        }
        contactNumber.setFullNumber(searchWithNickNameRequestUserModel.getNumber());
        contactNumber.setNumber(searchWithNickNameRequestUserModel.getNumber());
        contactNumber.setEmail(searchWithNickNameRequestUserModel.getEmail());
        contactNumber.setNickName(searchWithNickNameRequestUserModel.getNickname());
        contactNumber.setZangi(1);
        Profile profile = new Profile();
        profile.setFirstName(searchWithNickNameRequestUserModel.getFirstname());
        profile.setLastName(searchWithNickNameRequestUserModel.getLastname());
        profile.setImg(searchWithNickNameRequestUserModel.getAvatarHash());
        // The cache update below runs on whatever thread calls this; onSearchContactClicked,
        // addNewContact and inviteContact call it directly.
        Profile cacheProfile = getServiceHandler().getProfile(contactNumber.getFullNumber());
        if (cacheProfile == null) {
            profile.setState(2);

            ZangiEngine.getInstance().getProfileStorage().saveProfile(profile, contactNumber.getFullNumber());
            ProfileService.getInstance().updateProfileNames(profile, contactNumber.getFullNumber(), "avatar");
        } else {
            if (!profile.getDisplayName().equals(cacheProfile.getFirstName()) || !TextUtils.isEmpty(profile.getLastName()) && !profile.getLastName().equals(cacheProfile.getLastName())) {
                profile.setState(2);
                getServiceHandler().updateProfile(profile, contactNumber.getFullNumber());
            }
            if (cacheProfile.getImg() == null) {
                cacheProfile.setImg("");
            }
            if (profile.getImg() != null && !profile.getImg().equals(cacheProfile.getImg())) {
                ProfileService.getInstance().updateProfileNames(profile, contactNumber.getFullNumber(), "avatar");
            }
        }
        contactNumber.setProfile(profile);
        return contactNumber;
    }

    /**
     * Builds the avatar chip for a picked number. Its view id is the selectedNumbers key, so
     * toggleContactSelection can remove it with findViewById(key). The label comes from the
     * contact first, then from a stored profile, then from the number's own nickname, email or
     * number, and the avatar is loaded with the key that matches the chosen source.
     */
    private LinearLayout createSelectedAvatarView(ContactWrapper wrapper, Contact contact, ContactNumber contactNumber, int id) {
        final GroupChatRoundAvatar selectedAvatarView = new GroupChatRoundAvatar(getContext());
        final Contact finalContact = contact;
        final ContactNumber finalContactNumber = contactNumber;
        final ContactWrapper finalWrapper = wrapper;
        selectedAvatarView.setId(id);
        selectedAvatarView.setClickable(true);
        final AvatarImageView avatarImageView = selectedAvatarView.avatarImageView;
        final ImageView deleteImage = selectedAvatarView.deleteImage;
        final TextView contactName = selectedAvatarView.contactName;
        contactName.setTextColor(Color.BLACK);
        // GROUP_INFO looks the profile up by getNumber with no fallback; the other screens use
        // getFullNumber and fall back to the profile carried on the ContactNumber.
        if (screenType.ordinal() == ContactsScreenType.GROUP_INFO.ordinal()) {
            Profile profile = getContactService().getProfile(contactNumber.getNumber());

            // With a contact, the label is its first name, or its full name when the first name is
            // empty, and the avatar is keyed by the full number.
            if (contact != null) {
                if (!TextUtils.isEmpty(contact.getFirstName())) {
                    contactName.setText(contact.getFirstName());
                } else {
                    contactName.setText(contact.getName());
                }

                avatarImageView.loadAvatar(contactNumber.getFullNumber(), false, null);
            } else if (profile != null) {
                if (!TextUtils.isEmpty(profile.getFirstName())) {
                    contactName.setText(profile.getFirstName());
                } else if (!TextUtils.isEmpty(profile.getDisplayName())) {
                    contactName.setText(profile.getDisplayName());
                } else {
                    // A profile with no names falls back to the number's nickname, then email,
                    // then full number; the profile key is used only when contactNumber is null.
                    if (contactNumber != null) {
                        if (contactNumber.getNickName() != null && !contactNumber.getNickName().isEmpty()) {
                            contactName.setText(contactNumber.getNickName());
                        } else if (contactNumber.getEmail() != null && !contactNumber.getEmail().isEmpty()) {
                            contactName.setText(contactNumber.getEmail());
                        } else {
                            contactName.setText(contactNumber.getFullNumber());
                        }
                    } else {
                        contactName.setText(profile.getKey());
                    }
                }

                avatarImageView.loadAvatar(profile.getKey(), false, null);
            } else {
                // Because && binds tighter than ||, the email is shown when it is non-empty and
                // AppConstants.isFlagW is set, or when the number is empty. Example: isFlagW
                // false, an email set and a non-empty number shows the number; with an empty
                // number the email is shown.
                String avatarLoadKey = null;
                if (contactNumber.getNickName() != null && !contactNumber.getNickName().isEmpty()) {
                    contactName.setText(contactNumber.getNickName());
                    avatarLoadKey = contactNumber.getNickName();
                } else if (!TextUtils.isEmpty(contactNumber.getEmail()) && AppConstants.isFlagW || TextUtils.isEmpty(contactNumber.getNumber())) {
                    contactName.setText(contactNumber.getEmail());
                    avatarLoadKey = contactNumber.getEmail();
                } else {
                    contactName.setText(contactNumber.getNumber());
                    avatarLoadKey = contactNumber.getNumber();
                }
                avatarImageView.loadAvatar(avatarLoadKey, false, null);
            }
        } else {
            Profile profile = getContactService().getProfile(contactNumber.getFullNumber());
            // Outside GROUP_INFO, a number with no stored profile still gets a name from the
            // profile that createContactNumber attached.
            if (profile == null) {
                profile = contactNumber.getProfile();
            }

            // This second branch requires a non-empty display name before it uses the profile;
            // otherwise the nickname, email or number rules below apply.
            if (contact != null) {
                if (!TextUtils.isEmpty(contact.getFirstName())) {
                    contactName.setText(contact.getFirstName());
                } else {
                    contactName.setText(contact.getName());
                }
                avatarImageView.loadAvatar(contactNumber.getFullNumber(), false, null);
            } else if (profile != null && profile.getDisplayName() != null && !profile.getDisplayName().isEmpty()) {
                if (!TextUtils.isEmpty(profile.getFirstName())) {
                    contactName.setText(profile.getFirstName());
                } else if (!TextUtils.isEmpty(profile.getDisplayName())) {
                    contactName.setText(profile.getDisplayName());
                } else {
                    contactName.setText(profile.getKey());
                }

                avatarImageView.loadAvatar(profile.getKey(), false, null);
            } else {
                // Same fallback order as the GROUP_INFO case: nickname, then email under the
                // isFlagW or empty-number rule, then number.
                String avatarLoadKey = null;
                if (contactNumber.getNickName() != null && !TextUtils.isEmpty(contactNumber.getNickName())) {
                    contactName.setText(contactNumber.getNickName());
                    avatarLoadKey = contactNumber.getNickName();
                } else if (!TextUtils.isEmpty(contactNumber.getEmail()) && AppConstants.isFlagW || TextUtils.isEmpty(contactNumber.getNumber())) {
                    contactName.setText(contactNumber.getEmail());
                    avatarLoadKey = contactNumber.getEmail();
                } else {
                    contactName.setText(contactNumber.getNumber());
                    avatarLoadKey = contactNumber.getNumber();
                }
                avatarImageView.loadAvatar(avatarLoadKey, false, null);
            }
        }

        // A click on a chip deselects its number through toggleContactSelection, which also
        // removes the chip. Chips of existing group members ignore the click.
        selectedAvatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the delete icon is shown, the click only keeps it visible and changes no
                // selection.
                if (deleteImage.isShown()) {
                    deleteImage.setVisibility(View.VISIBLE);
                } else {
                    // Existing members are matched by comparing the number taken from each member
                    // jid with the chip's plain number; a match returns without toggling.
                    if (finalContactNumber != null && finalContactNumber.getNumber() != null && groupMemberList != null) {
                        for (ChatMember chatMember : groupMemberList){
                            String memberNumber = AppUtils.getNumberFromJid(chatMember.getMemberJid());
                            if (finalContactNumber.getNumber().equals(memberNumber)) {
                                return;
                            }
                        }
                    }
                    // Toggling a selected number removes both its map entry and this chip, and
                    // updateSelectionState unchecks the row if a wrapper is known.
                    boolean isSelected = toggleContactSelection(finalWrapper, finalContact, finalContactNumber);
                    updateSelectionState(finalWrapper, isSelected);
                }
            }
        });
        return selectedAvatarView;
    }

    /**
     * Handles the confirm menu item for the current screen type. The return value goes back to the
     * menu click listener: true only for the offline early returns, false otherwise.
     */
    private boolean handleConfirm(MenuItem item) {
        switch (screenType) {
            case SINGLE_CHAT:
            case GROUP_CHAT: {
                // Being offline matters only when something is selected; with nothing selected the
                // code falls through to the add-contact hint.
                if (selectedNumbers.size() > 0 && !NotificationHelper.getInstance().getConnectionService().isOnline()) {
                    showInfoMessage(R.string.not_connected);
                    return true;
                }
                // Makes the next onPrepareOptionsMenu set the search text as not focusable, so the
                // field can't take input while the chat is being opened.
                searchEnabled = false;
                hideKeyboard2(searchMenuItem.getActionView());
                String singleEmail = null;
                // One pick opens a direct chat, or goes to selectionListener when one is set;
                // several picks start group creation, and none shows a hint.
                if (selectedNumbers.size() == 1) {
                    ContactNumber contactNumber = selectedNumbers.values().iterator().next();
                    // Picking one's own registered number is refused unless AppConstants.isFlagN
                    // is set.
                    if (!AppConstants.isFlagN && contactNumber.getFullNumber().contains(AppUtils.getMyNumber())) {
                        showInfoMessage(R.string.same_number_as_registered_chat);
                        return false;
                    }
                    String singleNumber = contactNumber.getNumber();
                    if (!TextUtils.isEmpty(contactNumber.getEmail())) {
                        singleEmail = contactNumber.getEmail();
                    }
                    // The listener gets the plain number and the email, which is null when empty;
                    // without a listener, or when the number is null, the chat is started here and
                    // a BaseFragmentActivity host is finished.
                    if (selectionListener != null && singleNumber != null) {
                        selectionListener.onPick(singleNumber, singleEmail);
                    } else {
                        startCallOrChat(singleNumber, false);
                        Activity activity = getActivity();
                        if (activity instanceof BaseFragmentActivity) {
                            activity.finish();
                        }
                    }
                } else if (selectedNumbers.size() > 0) {
                    // The picks are handed over through ZangiConversationManager before
                    // GroupMembersActivity starts, so they are in place when that screen opens.
                    List<ContactNumber> contacNumbers = new ArrayList<>();
                    for (ContactNumber numberObj : selectedNumbers.values()) {
                        contacNumbers.add(numberObj);
                    }
                    ZangiConversationManager.INSTANCE.setSelectedContacts(contacNumbers);
                    Intent in = new Intent(MainApplication.Companion.getContext(), GroupMembersActivity.class);
                    in.putExtra("ABC", "FROM_HOME_ACTIVITY");
                    startActivity(in);
                    // A ContactInfoFragmentView still reachable through its weak reference has its
                    // activity finished as well.
                    ContactInfoFragmentView.Companion companion = ContactInfoFragmentView.Companion;
                    if (companion.getWeakView() != null && companion.getWeakView().get() != null && ((ContactInfoFragmentView) companion.getWeakView().get()).getActivity() != null) {
                        ((ContactInfoFragmentView) companion.getWeakView().get()).getActivity().finish();
                    }
                } else {
                    showInfoMessage(R.string.add_contact_for_group_cration);
                }
                break;
            }
            // The offline check uses the network service here, while the chat branches use the
            // connection service.
            case GROUP_CALL: {
                if (!ZangiEngine.getInstance().getNetworkService().isOnline()) {
                    showInfoMessage(R.string.not_connected_system_error);
                    break;
                }

                hideKeyboard2(searchMenuItem.getActionView());

                // The progress overlay is shown and hidden again 7000 ms later by a Handler on the
                // current looper, whether or not the call setup has finished.
                progressLayout.setVisibility(View.VISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressLayout.setVisibility(View.GONE);
                    }
                }, 7000);

                // An active call only produces a message; the group call is still created below.
                if (CallSession.hasActiveCall()) {
                    showInfoMessage(R.string.is_on_anoter_call);
                }

                ConferenceManager conferenceManager = ConferenceManager.INSTANCE;
                // The group name is derived by ConferenceManager from the selected numbers, and
                // the same numbers are copied into a list for createGroup.
                String groupName = conferenceManager.getGroupNameByContactsNumber(selectedNumbers.values());
                List<ContactNumber> selectedNumList = new ArrayList<>(selectedNumbers.values());
                conferenceManager.createGroup(selectedNumList, groupName);
                break;
            }
            // Adds the picks to an existing group. It closes without changes when the user is no
            // longer a member or the conversation is not a group, drops picks that are already
            // members, then sends one add request per remaining valid number.
            case GROUP_INFO: {
                if (screenData != null) {
                    // isNotGroupMember returns false when the lookup fails, so such failures fall
                    // through to the isGroup check.
                    if (isNotGroupMember()) {
                        closeScreen();
                        return false;
                    }
                    Conversation data = (Conversation) screenData;

                    if (!data.isGroup()) {
                        closeScreen();
                        return false;
                    }
                    ZangiGroup group = data.getZangiGroup();
                    // Existing members are matched by the number from their jid against
                    // getE164Number of each pick.
                    List<ChatMember> tempChatMembers = groupMemberList;
                    if (tempChatMembers != null) {
                        for (ChatMember chatMember : tempChatMembers){
                            String memberNumber = AppUtils.getNumberFromJid(chatMember.getMemberJid());
                            for (ContactNumber contactNumber : selectedNumbers.values()) {
                                if (memberNumber.equals(contactNumber.getE164Number())) {
                                    // The inner break means each existing member removes at most
                                    // one matching pick.
                                    int keyV = findKeyForNumber(selectedNumbers, contactNumber);
                                    selectedNumbers.remove(keyV);
                                    break;
                                }
                            }
                        }
                    }
                    // Cleared so that chips of former group members are no longer protected from
                    // clicks after this confirm.
                    groupMemberList = null;
                    List<ContactNumber> members = new ArrayList<>(selectedNumbers.values());
                    for (int i = 0; i < members.size(); i++) {
                        ContactNumber contactNumber = members.get(i);
                        // A number that cannot be formatted shows invalid_number and is skipped;
                        // the others are still sent.
                        String number = AppUtils.formatNumber(contactNumber.getNumber(), AppUtils.getCountryCode(), false);
                        if (number != null) {
                            // Each new member joins with the MEMBER role, tagged with the group's
                            // uid and id, and gets the pick's email when it has one.
                            ChatMember chatMember = new ChatMember(number, MemberRole.MEMBER);
                            chatMember.setGroupUid(group.getFiledUid());
                            chatMember.setGroupId(group.getFiledId());
                            if (contactNumber.isHaveEmail() && (chatMember.getMemberEmail() == null || chatMember.getMemberEmail().isEmpty())) {
                                chatMember.setMemberEmail(contactNumber.getEmail());
                            }
                            // True only on the final loop pass. It is handed to removeMember2 (the add)
                            // with each add.
                            boolean lastMember = i == members.size() - 1;
                            ZangiEngine.getInstance().getMessagingService().removeMember2(data, chatMember, lastMember);
                        } else {
                            showInfoMessage(R.string.invalid_number);
                        }
                    }
                    closeScreen();
                }
                break;
            }
            case CREATE_CHANNEL: {
                // channelConversation is set only by onActivityResult after GroupMembersActivity
                // returns; without it the confirm only logs.
                if (channelConversation != null) {
                    Logger.info("CREATE_CHANNEL", "channelConversation != null");

                    // The members string is comma separated; see buildMembersString for its exact
                    // form.
                    String members = buildMembersString();
                    ZangiGroup group = channelConversation.getZangiGroup();
                    group.setMembers(members);
                    Channel channel = group.getChannel();

                    // The stored conversation for the group uid supplies the ids; the in-memory
                    // group and channel from channelConversation receive them before being saved.
                    Conversation conversation = getServiceHandler().findConversation(group.getFiledUid(), true);
                    if (conversation != null) {
                        conversation.setChannel(true);
                        group.setFiledId(conversation.getZangiGroup().getFiledId());
                        channel.setFiledId(conversation.getZangiGroup().getChannel().getFiledId());
                        channel.setFiledUid(conversation.getZangiGroup().getChannel().getFiledUid());
                        channel.setGroupId(group.getFiledId());
                        group.setConfiguration(conversation.getZangiGroup().getConfiguration());

                        // Every member is moved to the stored group's id so that the saved group
                        // and its members agree.
                        for (int i = 0; i < group.getAllMembers().size(); i++) {
                            ((ChatMember) group.getAllMembers().get(i)).setGroupId(conversation.getZangiGroup().getFiledId());
                        }

                        channel.setMembers(group.getMembers());
                        channel.setMembersCount(group.getAllMembers().size());

                        // The avatar size is saved only when positive; a zero or negative size
                        // leaves the group unsaved until the save below.
                        long avatarSize = NewChannelFragment.Companion.getAvatarSize(group);
                        if (avatarSize > 0) {
                            group.setAvatarSize(avatarSize);
                            getServiceHandler().saveGroup(group);
                        }

                        NewChannelFragment.Companion.updateAvatar(true, group.getAvatar(), channelConversation, getContext());

                        // The channel is saved first and then linked to the group, whose channelId
                        // is -1 when the channel has no stored id.
                        getServiceHandler().saveChannel(channel);

                        group.setChannel(channel);
                        group.setChannelId(channel.getFiledId() == null ? -1 : channel.getFiledId().longValue());
                        getServiceHandler().saveGroup(group);

                        conversation.setZangiGroup(group);
                        conversation.setLastUpdateDate(System.currentTimeMillis());
                        conversation.setGroup(true);
                        conversation.setChannel(true);

                        getServiceHandler().updateConversation(conversation);
                    }

                    // If findConversation returned null, null is passed on here, and
                    // handleCreateChannelResponse can then only show the connection alert or the
                    // channel error.
                    ChannelRoomManager.INSTANCE.sendCreateChannelOnServer(conversation, members, getServiceHandler().getString(AppConstants.CHANNEL_CREATE_KEY, ""), map -> {
                        sendCreateChannelResult(conversation, map);
                        return null;
                    });

                    // Conversation lists are told to refresh right away, without waiting for the
                    // server response.
                    NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.UPDATE_ALL_CONVERSATIONS, null);
                } else {
                    Logger.info("CREATE_CHANNEL", "channelConversation == null");
                }

                break;
            }
            // Same as the several-picks branch of the chat case, except a single pick also goes to
            // group creation instead of opening a direct chat.
            case CREATE_GROUP: {
                if (selectedNumbers.size() > 0 && !NotificationHelper.getInstance().getConnectionService().isOnline()) {
                    showInfoMessage(R.string.not_connected);
                    return true;
                }
                searchEnabled = false;
                hideKeyboard2(searchMenuItem.getActionView());
                if (selectedNumbers.size() > 0) {
                    List<ContactNumber> contacNumbers = new ArrayList<>();
                    for (ContactNumber numberObj : selectedNumbers.values()) {
                        contacNumbers.add(numberObj);
                    }
                    ZangiConversationManager.INSTANCE.setSelectedContacts(contacNumbers);
                    Intent in = new Intent(MainApplication.Companion.getContext(), GroupMembersActivity.class);
                    in.putExtra("ABC", "FROM_HOME_ACTIVITY");
                    startActivity(in);
                    ContactInfoFragmentView.Companion companion = ContactInfoFragmentView.Companion;
                    if (companion.getWeakView() != null && companion.getWeakView().get() != null && ((ContactInfoFragmentView) companion.getWeakView().get()).getActivity() != null) {
                        ((ContactInfoFragmentView) companion.getWeakView().get()).getActivity().finish();
                    }
                } else {
                    showInfoMessage(R.string.add_contact_for_group_cration);
                }
                break;
            }
        }
        // Every branch that reaches here reports the click as not consumed.
        return false;
    }

    /**
     * Rebuilds the adapter contents from ContactChangeNotifier and reapplies the current search
     * query. clearAdapter is true only from onCreateView, where the filter and selection mode must
     * also be pushed to a new adapter.
     */
    private void refreshContactList(Boolean clearAdapter) {
        ContactChangeNotifier notifier = ContactChangeNotifier.INSTANCE;
        // This count also decides whether showNoContactsView shows the no-contact text.
        hasZangiContacts = notifier.getContactsCount() != 0;
        ZangiConversationManager.INSTANCE.refreshConversation();
        ArrayList<ContactWrapper> result = null;
        // Selection screens use the selectable contact list from ContactChangeNotifier, and other
        // screens its full list.
        if (multiSelect) {
            contactsRecycler.setPadding(0, 0, 0, 0);
            result = notifier.getSelectableContacts();
        } else {
            contactsRecycler.setPadding(0, 0, 0, 0);
            result = notifier.getContacts();
        }

        refreshEmptyState();
        contactsAdapter.setContacts(result);
        // Must run before any later updateEmptyView call. Example: NON_ZANGI gives all, so a count
        // of zero no longer shows the no-contacts view; ALL and ZANGI give zangi.
        listFilter = contactsFilter == ZangiFilter.NON_ZANGI ? ContactsListFilter.all : ContactsListFilter.zangi;
        // Later refreshes keep whatever filter the adapter already has, such as ALL during a
        // search.
        if (clearAdapter) {
            contactsAdapter.setContactFilter(contactsFilter);
            contactsAdapter.setMultiSelect(multiSelect);
        }
        // Reapplying searchQuery keeps a typed search in place across list refreshes.
        contactsAdapter.getFilter().filter(searchQuery);

        contactsRecycler.setVisibility(View.VISIBLE);
    }


    /**
     * Linear scan by equals. It returns 0 when no entry matches; keys start at 1, so 0 names no
     * entry and removing it does nothing.
     */
    private static int findKeyForNumber(Map<Integer, ContactNumber> map, ContactNumber numberObj) {
        for (Map.Entry<Integer, ContactNumber> entry : map.entrySet()) {
            if (numberObj.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return 0;
    }

    /**
     * Adds or removes one number from selectedNumbers and its chip. It returns false when the pick
     * is refused: blocked outside GROUP_INFO, not formattable, or over the limit. Otherwise it
     * returns whether the number, or any number of contactObj when that is given, is selected
     * afterwards. It also shows or hides the chip bar and refreshes the title.
     */
    private Boolean toggleContactSelection(ContactWrapper wrapper, Contact contactObj, ContactNumber contactNumber) {
        String fullNumber = contactNumber.getFullNumber();
        // These checks run only when both full number and number are present; a number missing
        // either skips them.
        if (fullNumber != null) {
            String number = contactNumber.getNumber();
            if (number != null) {
                boolean isBlocked = NotificationHelper.getInstance().getBlockListService().getBlockedNumber(number) != null;
                // GROUP_INFO lets blocked numbers through, so existing members who are blocked can
                // still be listed.
                if (isBlocked && screenType.ordinal() != ContactsScreenType.GROUP_INFO.ordinal()) {
                    CallHelper.showBlockedContactDialog(getActivity(), number, null);
                    return false;
                }
                // Only the validity of the formatted number matters here; the map stores the
                // original object.
                String formatedNumber = AppUtils.formatNumber(number, AppUtils.getCountryCode(), false);
                if (formatedNumber == null) {
                    showCustomToastRes(getActivity(), R.string.invalid_number_for_message);
                    return false;
                }
            }
        }

        // Kept to detect the 0 to 1 and 1 to 0 transitions that show or hide the chip bar.
        final int sizeBefore = selectedNumbers.size();
        boolean isAdded = true;
        // Uses equals on the values, so an equal ContactNumber object counts as already selected.
        if (selectedNumbers.values().contains(contactNumber)) {
            isAdded = false;
            // An existing group member stays selected in GROUP_INFO. The dialog explains why, and
            // isAdded is false, so unless contactObj has a selected number the row is reported
            // unchecked.
            if (screenType.ordinal() == ContactsScreenType.GROUP_INFO.ordinal() && existingMembers.contains(contactNumber)) {
                AlertDialog.Builder builder = AlertDialogHelper.createAlertBuilder(getActivity());
                builder.setMessage(R.string.number_is_member_of_group);
                builder.setCancelable(true);
                String ok = getActivity().getString(R.string.ok).toUpperCase();
                builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
                alert.getWindow().setLayout(AlertDialogHelper.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
                AlertDialogHelper.setCurrentDialog(alert);
            } else {
                // The chip is found by the same key it was created with, then the entry is
                // dropped.
                int key = findKeyForNumber(selectedNumbers, contactNumber);
                groupMembersLayout.removeView(groupMembersLayout.findViewById(key));
                selectedNumbers.remove(key);
            }
        } else {
            // Compared with ==, so the refusal happens exactly when the map is full. Example:
            // GROUP_CALL with 3 picks refuses a fourth.
            if (selectedNumbers.size() == maxMembers) {
                showCustomToastRes(getContext(), R.string.group_members_limit);
                return false;
            }
            // Uses the plain number here; a number with only an email and no formattable number
            // cannot be added.
            String number = AppUtils.formatNumber(contactNumber.getNumber(), AppUtils.getCountryCode(), false);
            if (number == null) {
                return false;
            }
            // idCounter.get() below re-reads the key just issued, so the chip id matches the map
            // key.
            selectedNumbers.put(idCounter.addAndGet(1), contactNumber);
            if (getActivity() != null) {
                // The chip is built only while attached, since it needs a context; the map entry
                // is kept either way.
                LinearLayout view = createSelectedAvatarView(wrapper, contactObj, contactNumber, idCounter.get());
                groupMembersLayout.setVisibility(View.VISIBLE);
                groupMembersLayout.addView(view);
                // Delayed by 100 ms so the scroll runs after the new chip has been laid out,
                // keeping the newest pick in view.
                membersScrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        membersScrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                    }
                }, 100L);
            }
        }
        // Example: 0 picks before and 1 after shows the bar; 1 before and 0 after hides it; any
        // other change leaves it as it is.
        int sizeAfter = selectedNumbers.size();
        if (sizeAfter == 0 && sizeBefore == 1) {
            hideGroupMembersBar();
        } else if (sizeAfter == 1 && sizeBefore == 0) {
            showMembersBar();
        }
        updateTitle();

        // With a contact, the row counts as selected while any of its numbers is still picked.
        // Example: with numbers A and B and only A selected, deselecting B still returns true.
        if (contactObj != null) {
            Boolean isContactSelected = isAdded;
            for (ContactNumber number : contactObj.getContactNumbers()) {
                if (selectedNumbers.containsValue(number)) {
                    isContactSelected = true;
                    break;
                }
            }
            isAdded = isContactSelected;
        }


        return isAdded;
    }

    /**
     * Shows only the not-found message, and only when the search text is non-empty; an empty query
     * leaves the views unchanged.
     */
    private void showSearchEmptyState() {
        int contactSearchNr = getSearchText().length();
        if (contactSearchNr != 0) {
            tvNoContact.setVisibility(View.GONE);
            inviteLayout.setVisibility(View.GONE);
            zangiContactPlace.setVisibility(View.GONE);
            inviteTitle.setVisibility(View.GONE);
            inviteText.setVisibility(View.GONE);
            contactsRecycler.setVisibility(View.GONE);
            permissionLayout.setVisibility(View.GONE);
            notConnectedLayout.setVisibility(View.GONE);
            tvNoFound.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The search key is the unformatted input and the profile bean is left null; UiHelper.toJson
     * produces the request body.
     */
    private String buildSearchJson(String number) {
        ProfileSearchObject searchObject = new ProfileSearchObject();
        searchObject.setSearchKey(number);
        searchObject.setProfileBean(null);
        Gson gson = new Gson();

        return UiHelper.toJson(searchObject);
    }

    /**
     * Routes a row tap by screen type: picking screens select, CONTACTS_TAB_With_BUTTONS opens a
     * chat with the contact's number, and other screens pass an identifier to the pick listener or
     * open contact info.
     */
    private void onItemClicked(int position) {
        ContactWrapper wrapper = (ContactWrapper) contactsAdapter.getItem(position);
        // Case order inside a switch does not matter, so CONTACTS_TAB_With_BUTTONS after default
        // is still matched first by value.
        switch (screenType) {
            case CREATE_GROUP:
            case SINGLE_CHAT:
            case GROUP_CHAT:
            case GROUP_CALL:
            case GROUP_INFO:
            case CREATE_CHANNEL:
                onContactSelected(wrapper);
                break;
            // The identifier comes from the contact, then the favourite, then the unmatched
            // string.
            default:
                if (wrapper != null) {
                    Object contact = null;
                    Object id = null;

                    // For an unmatched string, contact stays null, so openContactInfo returns
                    // without opening anything.
                    if (wrapper.getContactObj() != null) {
                        contact = wrapper.getContactObj();
                        id = wrapper.getContactObj().getIdentifire();
                    } else if (wrapper.getFavoriteObj() != null) {
                        contact = wrapper.getFavoriteObj();
                        id = wrapper.getFavoriteObj().getIdentifire();
                    } else if (wrapper.getNotFinded() != null) {
                        id = wrapper.getNotFinded();
                    }
                    // The listener receives the identifier cast to String, and null as email.
                    if (selectionListener != null) {
                        selectionListener.onPick((String) id, null);
                    } else if (id instanceof String) {
                        openContactInfo((Contact) contact);
                    }
                }
                break;
            // Contacts with exactly one eligible number open a chat at once; see
            // onZangiContactClicked.
            case CONTACTS_TAB_With_BUTTONS:
                onZangiContactClicked(wrapper);
                break;
        }
    }

    /**
     * Builds the members string for the channel request. Nothing selected gives an empty string.
     * One pick gives its full number, or its number, or an empty string. Several picks give each
     * full number, or number, followed by a comma, in HashMap order, skipping picks with neither.
     * Example: two picks 111 and 222 give 111,222, with a trailing comma.
     */
    private String buildMembersString() {
        Collection<ContactNumber> contacts = selectedNumbers.values();
        String result = "";
        String member = null;
        if (selectedNumbers == null || selectedNumbers.isEmpty()) {
            return result;
        } else if (selectedNumbers.size() == 1) {
            // The single-pick form has no trailing comma, unlike the several-picks form.
            ContactNumber contactNumber = selectedNumbers.values().iterator().next();
            member = (contactNumber.getFullNumber() != null && !contactNumber.getFullNumber().isEmpty()) ? contactNumber.getFullNumber() : (contactNumber.getNumber() != null && !contactNumber.getNumber().isEmpty()) ? contactNumber.getNumber() : null;

            return (member != null) ? member : result;
        } else {
            for (ContactNumber number : selectedNumbers.values()) {
                if (number.getFullNumber() != null && !number.getFullNumber().isEmpty()) {
                    result += number.getFullNumber() + ',';
                } else if (number.getNumber() != null && !number.getNumber().isEmpty()) {
                    result = result + number.getNumber() + ',';
                }
            }
            return result;
        }
    }

    /**
     * Clears the stored query immediately and restores ADJUST_RESIZE one second later on the main
     * handler, after the search view has collapsed.
     */
    private void resetSearch() {
        searchQuery = "";
        if (getActivity() != null) {
            MainApplication.Companion.getMainHandler().postDelayed(() -> setSoftInputResize(), 1000);
        }
    }

    /**
     * Shows the list and hides the permission, invite, not-found and no-contact views; the
     * not-connected layout is left as it is.
     */
    private void showContactList() {
        permissionLayout.setVisibility(View.GONE);
        inviteLayout.setVisibility(View.GONE);
        tvNoFound.setVisibility(View.GONE);
        tvNoContact.setVisibility(View.GONE);
        contactsRecycler.setVisibility(View.VISIBLE);
    }

    private void setSoftInputAdjustNothing() {
        if (getActivity() != null) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
    }

    private void hideGroupMembersBar() {
        membersScrollView.setVisibility(View.GONE);
    }

    /**
     * Reads the contact count and lets updateEmptyView pick the list or the no-contacts view.
     */
    @SuppressLint("StaticFieldLeak")
    private void refreshEmptyState() {
        int nr = ContactChangeNotifier.INSTANCE.getContactsCount();

        updateEmptyView(nr);
    }

    /**
     * Same single-number flow as in handleConfirm: refuse one's own number unless isFlagN is set,
     * then pass it to the listener or open the chat and finish a BaseFragmentActivity host.
     */
    private void openNumberChat(ContactNumber contactNumber) {
        if (!AppConstants.isFlagN && contactNumber.getFullNumber().contains(AppUtils.getMyNumber())) {
            showInfoMessage(R.string.same_number_as_registered_chat);
            return;
        }
        String number = contactNumber.getNumber();
        String email = null;
        if (!TextUtils.isEmpty(contactNumber.getEmail())) {
            email = contactNumber.getEmail();
        }
        // The email is passed only when non-empty.
        if (selectionListener != null && number != null) {
            selectionListener.onPick(number, email);
        } else {
            startCallOrChat(number, false);
            Activity activity = getActivity();
            if (activity instanceof BaseFragmentActivity) {
                activity.finish();
            }
        }
    }

    /**
     * True only when the stored group does not contain the user's identity username.
     */
    private boolean isNotGroupMember() {
        boolean isMember = true;
        try {
            ZangiGroup zangiGroup = getServiceHandler().getConversationById(((Conversation) screenData).getConversationFildId()).getZangiGroup();
            isMember = zangiGroup.containsMember(AppUtils.getIdentityUsername());
        } catch (Exception e) {
            // Any exception during the lookup, such as a missing conversation or group, returns
            // false, so the user is treated as a member.
            return false;
        }
        return !isMember;
    }

    /**
     * Rows without a contact object are ignored.
     */
    private void onZangiContactClicked(ContactWrapper wrapper) {
        final Contact contact = wrapper.getContactObj();
        if (contact == null) {
            return;
        }
        // Any count other than one, zero included, goes to the chooser dialog.
        if (contact.getOnlyZangiNumbersList().size() == 1) {
            openNumberChat(contact.getOnlyZangiNumbersList().get(0));
        } else {
            final AledtDialogAdapter adapter = new AledtDialogAdapter(getActivity(), contact, AledtDialogAdapter.ListType.ZANGI_CONTACTS);
            AlertDialog.Builder builder = AlertDialogHelper.createAlertBuilder(getActivity());
            builder.setTitle(R.string.choose_number);
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The number list is fetched again when a row is tapped, and which indexes
                    // into it.
                    ContactNumber contactNumber = contact.getOnlyZangiNumbersList().get(which);
                    openNumberChat(contactNumber);
                }
            });

            AlertDialog alert = builder.create();
            alert.setCanceledOnTouchOutside(true);
            alert.show();
            alert.getWindow().setLayout(UiHelper.dpToPxInt(310), ViewGroup.LayoutParams.WRAP_CONTENT);
            AlertDialogHelper.setCurrentDialog(alert);
        }
    }

    /**
     * Sets the current contact, its identifier and view mode on ContactsManagerHelper before
     * starting the info activity.
     */
    private void openContactInfo(Contact contact) {
        if (contact == null) {
            return;
        }
        ContactsManagerHelper.INSTANCE.setCurrentContact(contact);
        ContactsManagerHelper.INSTANCE.setIdentifier(contact.getIdentifire());
        ContactsManagerHelper.INSTANCE.setEditMode(false);
        AbstractZangiActivity.startContactInfoACtivity(getContext(), false);
    }

    /**
     * Records a pick result for a row. For a wrapper with a contact, it stores the checked flag
     * per contact id, marks addGroup in GROUP_INFO and refreshes the row when no query is typed.
     * Then it clears an active search on every screen except SINGLE_CHAT.
     */
    private void updateSelectionState(ContactWrapper wrapper, Boolean isSelected) {
        if (isSelected == null) return;

        // Wrappers without a contact object, such as unmatched strings, only take part in the
        // search reset below.
        if (wrapper != null) {
            if (wrapper.getContactObj() != null) {
                if (addGroupState == null){
                    addGroupState = new HashMap<>();
                }
                addGroupState.put(wrapper.getContactObj().getId(), isSelected);
                contactsAdapter.setCheckedIds(addGroupState);
                // In GROUP_INFO the flag is also stored on the contact itself.
                if (screenType.ordinal() == ContactsScreenType.GROUP_INFO.ordinal()) {
                    wrapper.getContactObj().setAddGroup(isSelected);
                }

                // Needs searchMenuItem, so it fails if called before onPrepareOptionsMenu; with a
                // query typed, the row refresh is left to the query reset below.
                if (((SearchView) searchMenuItem.getActionView()).getQuery().length() == 0) {
                    int itemNr = contactsAdapter.findPositionByIdentifier(wrapper.getIdentifier());
                    contactsRecycler.getRecycledViewPool().clear();
                    contactsAdapter.notifyItemChanged(itemNr);
                }
            }
        }

        // SINGLE_CHAT keeps the query so the user can keep searching after a pick.
        if (isSearchActive() && screenType != ContactsScreenType.SINGLE_CHAT) {
            final SearchView actionSearch = (SearchView) searchMenuItem.getActionView();
            // Submitting an empty query fires onQueryTextChange with an empty string, which
            // restores the normal filter and shows the full list.
            actionSearch.setQuery("", true);
        }
    }

    /**
     * Kotlin observer callback; it reapplies an empty query so a new favourite shows up, and
     * returns Unit.INSTANCE.
     */
    private Unit onFavoriteAdded(Object favoriteNumber) {
        contactsAdapter.getFilter().filter("");
        return Unit.INSTANCE;
    }

    /**
     * Title is new_call for GROUP_CALL, search_contacts for CONTACTS_TAB_With_BUTTONS, and
     * new_chat otherwise. Only GROUP_CALL gets a count subtitle, which goes to titleHost when set,
     * else to the toolbar.
     */
    private void updateTitle() {
        // getString needs an attached fragment, so nothing is done before attachment.
        if (!isAdded()) {
            return;
        }
        int nr = selectedNumbers.size();
        String title = "";
        String subtitle = "";
        // Example: with 2 picks the subtitle reads 2 / 3 followed by the members_lowercase_text
        // string.
        if (screenType.ordinal() == ContactsScreenType.GROUP_CALL.ordinal()) {
            maxMembers = 3;
            subtitle = String.format("%s / %s", nr, maxMembers + " " + getResources().getString(R.string.members_lowercase_text));
        }

        // The local copy shadows the field for the checks below; the later ones read
        // this.screenType directly, with the same value.
        ContactsScreenType screenType = this.screenType;

        // CREATE_CHANNEL, SINGLE_CHAT and CONTACTS_TAB_With_BUTTONS get no subtitle, though none
        // of them sets one above.
        if (screenType == ContactsScreenType.CREATE_CHANNEL || screenType == ContactsScreenType.SINGLE_CHAT || screenType == ContactsScreenType.CONTACTS_TAB_With_BUTTONS) {
            subtitle = "";
        }

        if (screenType.ordinal() == ContactsScreenType.GROUP_CALL.ordinal()) {
            title = getString(R.string.new_call);
        } else if (this.screenType == ContactsScreenType.CONTACTS_TAB_With_BUTTONS) {
            title = getString(R.string.search_contacts);
        } else {
            title = getString(R.string.new_chat);
        }

        if (titleHost != null) {
            titleHost.setTitle(title);
            titleHost.refreshTitle();
            // An empty subtitle hides the status line; a non-empty one is shown in GROUP style.
            if (TextUtils.isEmpty(subtitle)) {
                titleHost.setStatus(ConversationTitleView.StatusState.NOT_SHOW_STATUS, subtitle);
            } else {
                titleHost.setStatus(ConversationTitleView.StatusState.GROUP, subtitle);
            }
        } else if (toolbar != null) {
            // The toolbar path clears the subtitle for CREATE_CHANNEL and SINGLE_CHAT.
            toolbar.setTitle(title);
            if (this.screenType == ContactsScreenType.CREATE_CHANNEL || this.screenType == ContactsScreenType.SINGLE_CHAT) {
                toolbar.setSubtitle("");
            } else {
                toolbar.setSubtitle(subtitle);
            }

        }
    }

    /**
     * data is the Intent posted with CONTACT_LIST_CHANGED. A changed external id refreshes that
     * row; a deleteUser extra other than -1 is passed to onEmailSelected as a string; the list is
     * then rebuilt, keeping the adapter filter.
     */
    private Unit onContactListChanged(Object data) {
        Intent intent = (Intent) data;
        String newlyChangedContactExtId = intent.getStringExtra("com.zalrebex.elloapp.updatedcontactextid");
        // -1 is the default when the extra is absent; the Long is unboxed for the numeric
        // comparison below.
        Long deletedUserId = intent.getLongExtra("deleteUser", -1);
        Logger.info(TAG, "!!!!!UPDATE_CONTACT_LIST_UI_KEY " + newlyChangedContactExtId);
        Logger.info(TAG, "!!!!!" + "//////////////" + " " + deletedUserId);
        if (newlyChangedContactExtId != null) {
            refreshContactRow(newlyChangedContactExtId);
        }
        refreshEmptyState();
        if (deletedUserId != -1) {
            onEmailSelected(String.valueOf(deletedUserId));
        }
        refreshContactList(false);
        return Unit.INSTANCE;
    }

    /**
     * Acts only while attached and when contacts access is granted; without access, the permission
     * view from updateFavoritesState is left in place.
     */
    private void showNoContactsView() {
        if (getActivity() != null && ContactsSyncService.INSTANCE.checkContactsAccess(false, null)) {
            inviteLayout.setVisibility(View.VISIBLE);
            zangiContactPlace.setVisibility(View.GONE);
            inviteTitle.setVisibility(View.GONE);
            inviteText.setVisibility(View.GONE);
            tvNoFound.setVisibility(View.GONE);
            permissionLayout.setVisibility(View.GONE);
            // With contacts present but filtered out, only the invite layout shows; with none at
            // all, tvNoContact shows too.
            if (hasZangiContacts) {
                tvNoContact.setVisibility(View.GONE);
            } else {
                tvNoContact.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Zero contacts under the zangi list filter shows the no-contacts view. Otherwise the list is
     * shown, unless the not-found message is visible, which keeps a search's empty state.
     */
    private void updateEmptyView(int contactNr) {
        // The non-short-circuit & gives the same result as && for two booleans; both sides are
        // evaluated.
        if ((contactNr == 0) & (listFilter == ContactsListFilter.zangi)) {
            showNoContactsView();
            return;
        } else if (tvNoFound.getVisibility() != View.VISIBLE) {
            showContactList();
        }
    }

    /**
     * After an import step, the list is rebuilt and the loader bar follows whether an import is
     * still running.
     */
    private Unit onContactImported(Object data) {
        refreshEmptyState();
        refreshContactList(false);
        if (ImportContactsManager.INSTANCE.isImportInProgress()) {
            loaderBar.setVisibility(View.VISIBLE);
        } else {
            loaderBar.setVisibility(View.GONE);
        }
        return Unit.INSTANCE;
    }

    /**
     * Shows the permission view and hides the list and messages; the view changes are posted with
     * runOnUiThread.
     */
    private void showPermissionView() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    permissionLayout.setVisibility(View.VISIBLE);
                    contactsRecycler.setVisibility(View.GONE);
                    inviteLayout.setVisibility(View.GONE);
                    tvNoFound.setVisibility(View.GONE);
                    tvNoContact.setVisibility(View.GONE);
                }
            });
        }
    }

    private void showMembersBar() {
        membersScrollView.setVisibility(View.VISIBLE);
    }

    private void showNoResults() {
        showInfoMessage(R.string.no_results);
    }

    /**
     * Runs on the executor thread of UpdateContactsTask while holding ContactChangeNotifier's
     * lock. With no contacts at all it sends nothing. Otherwise it sends one picture broadcast per
     * identifier that resolves to a contact, then one list update broadcast.
     */
    private static void sendContactsUpdatedBroadcasts(ArrayList<String> ids) {
        synchronized (ContactChangeNotifier.INSTANCE.getLock()) {
            if (ZangiEngine.getInstance().getContactService().getAllContacts().isEmpty()) {
                return;
            }
            Intent intent = null;
            Contact contactObj = null;
            // Identifiers that don't resolve to a contact are skipped without a broadcast.
            for (String id : ids) {
                contactObj = ZangiEngine.getInstance().getContactService().getContactByIdentifier(id);
                if (contactObj != null) {
                    // The picture broadcast carries the contact's getPpUriSuffix value under the
                    // PROFILE_PICTURE_USER_NUMBER extra.
                    String number = contactObj.getPpUriSuffix();
                    intent = new Intent("com.zalrebex.elloapp.updateContactAfterNativeChange");
                    intent.putExtra("com.zalrebex.elloapp.PROFILE_PICTURE_USER_NUMBER", number);
                    MainApplication.Companion.getContext().sendBroadcast(intent);
                }
            }
            intent = new Intent("com.zalrebex.elloapp.updateContactList");
            MainApplication.Companion.getContext().sendBroadcast(intent);
        }
    }

    private void showBlockedError() {
        showCustomToastRes(getActivity(), R.string.could_not_add_blocked_num);
    }

    /**
     * Posted to the UI thread by searchAndAddContact once the server hit has been turned into a
     * ContactNumber.
     */
    private void addContactNumber(ContactWrapper wrapper, ContactNumber existsNumber) {
        Boolean isSelected = toggleContactSelection(wrapper, null, existsNumber);
        updateSelectionState(wrapper, isSelected);
    }

    public void showErrorMessage(int errorMsg) {
        showInfoMessage(errorMsg);
    }

    /**
     * Acts only on CREATE_GROUP. true hides the list and the messages and shows the not-connected
     * layout unless the chip list is visible; false shows the list again and hides that layout.
     */
    @Override
    public void onToggle(boolean value) {
        if (screenType == ContactsScreenType.CREATE_GROUP) {
            if (value) {
                contactsRecycler.setVisibility(View.GONE);
                tvNoContact.setVisibility(View.GONE);
                tvNoFound.setVisibility(View.GONE);
                if (groupMembersLayout.getVisibility() == View.VISIBLE) {
                    notConnectedLayout.setVisibility(View.GONE);
                } else {
                    notConnectedLayout.setVisibility(View.VISIBLE);
                }
            } else {
                contactsRecycler.setVisibility(View.VISIBLE);
                notConnectedLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Static, so it holds the adapter but no reference to the fragment. Params are the adapter, a
     * list of identifiers and a ZangiFilter, in that order. The background step sends the
     * broadcasts; onPostExecute runs on the UI thread and reapplies the filter with an empty
     * query.
     */
    private static class UpdateContactsTask extends AsyncTask<Object, Void, Boolean> {
        ContactsAdapter adapter;
        ZangiFilter contactsFilter;
        ArrayList<String> memberNames = null;

        protected Boolean doInBackground(Object... params) {
            adapter = (ContactsAdapter) params[0];
            // A failed cast is only logged, leaving the ids or filter null for the steps below.
            try {
                memberNames = (ArrayList<String>) params[1];
                contactsFilter = (ZangiFilter) params[2];
            } catch (Exception e) {
                Logger.debug(TAG, "UpdateItemListAsync cast exception = " + e.getMessage());
            }
            // The list passed here is whatever the caller supplied; the callers in this class pass
            // row ids or a contact identifier.
            sendContactsUpdatedBroadcasts(memberNames);
            return true;
        }

        /**
         * doInBackground always returns true, so the filter is reapplied after every run.
         */
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                adapter.setContactFilter(contactsFilter);
                adapter.getFilter().filter("");
            }
        }
    }

    /**
     * Switches the list filter: stores and persists it, refreshes the empty state and permission
     * check, then reapplies it to the adapter with an empty query.
     */
    public void changeMenuOption(ZangiFilter menuOption) {
        contactsFilter = menuOption;
        refreshEmptyState();
        updateFavoritesState();
        // The persisted code is what onCreateView and onPrepareOptionsMenu read back.
        PreferencesService.getInstance().setInt("lastSelectedMenuOption", menuOption.getCode());
        contactsAdapter.setContactFilter(menuOption);
        contactsAdapter.getFilter().filter("");
    }

    public void clearOptionsMenu() {
        if (optionsMenu != null) {
            optionsMenu.clear();
        }
    }

    /**
     * Collapses the search action view and reports whether a search item existed to act on.
     */
    public boolean expandSearch() {
        if (searchMenuItem != null) {
            MenuItemCompat.collapseActionView(searchMenuItem);
            return true;
        }
        return false;
    }

    /**
     * Requests expansion of the search action view and returns the result of that request, or
     * false before the menu exists; onPrepareOptionsMenu uses it for GROUP_CHAT and GROUP_INFO.
     */
    public boolean isSearchExpanded() {
        return searchMenuItem != null && MenuItemCompat.expandActionView(searchMenuItem);
    }

    public ContactClickListener getContactClickListener() {
        return contactClickListener;
    }

    /**
     * Handles a tap on a server search row: refuses one's own number and blocked numbers, builds a
     * ContactNumber from the hit, and toggles it for the tapped position.
     */
    public void onSearchContactClicked(int position) {
        ContactWrapper wrapper = (ContactWrapper) contactsAdapter.getItem(position);
        SearchWithNickNameRequestUserModel searchObj = wrapper.getSearchWithNickNameRequestUserModel();
        if (searchObj == null) {
            return;
        }

        // The user's own identity username, used for a substring self check against the hit's
        // number.
        String nickname = ZangiEngine.getInstance().getConfigService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);

        if (searchObj.getNumber() != null && searchObj.getNumber().contains(nickname)) {
            showCustomToastText(MainApplication.Companion.getContext(), MainApplication.Companion.getContext().getString(R.string.you_are_already_in_this_chat));
            return;
        }

        // A blocked hit shows a toast and nothing is selected.
        boolean isBlocked = NotificationHelper.getInstance().getBlockListService().getBlockedNumber(searchObj.getNumber()) != null;
        if (isBlocked && getActivity() != null && getActivity() != null) {
            getActivity().runOnUiThread(() -> showCouldNotAddBlocked());
            return;
        }

        // createContactNumber also updates the profile store before the selection is made.
        ContactNumber existsNumber = createContactNumber(searchObj);

        // Called from the UI thread, so runOnUiThread runs the toggle at once.
        if (getActivity() != null && getActivity() != null) {
            getActivity().runOnUiThread(() -> addSearchedContact(wrapper, existsNumber, position));
        }
    }

    /**
     * Turns a server search hit into a contact entry and opens the info screen in its true mode.
     * It saves the number, merges it into an existing contact found by number or nickname, and
     * puts the new ContactInfo on ContactsManagerHelper for that screen.
     */
    public void addNewContact(ContactWrapper wrapper) {
        SearchWithNickNameRequestUserModel searchObj = wrapper.getSearchWithNickNameRequestUserModel();
        if (searchObj == null) {
            return;
        }
        ContactInfo contactInfo = new ContactInfo();
        contactInfo.setCreatedTime(System.currentTimeMillis());
        contactInfo.setNickName(searchObj.getNickname());
        contactInfo.setNumber(searchObj.getNumber());
        contactInfo.setZangi(true);
        contactInfo.setUsername(searchObj.getNickname());
        contactInfo.setFromSearch(true);
        String str = "";
        // Full name rules: both names joined by a space, else whichever one is non-empty, else
        // empty. Example: first name X and empty last name gives X.
        if (!TextUtils.isEmpty(searchObj.getFirstname()) && !TextUtils.isEmpty(searchObj.getLastname())) {
            str = searchObj.getFirstname() + " " + searchObj.getLastname();
        } else if (!TextUtils.isEmpty(searchObj.getFirstname())) {
            str = searchObj.getFirstname();
        } else if (!TextUtils.isEmpty(searchObj.getLastname())) {
            str = searchObj.getLastname();
        }
        contactInfo.setFullName(str);
        contactInfo.setSearchModel(wrapper.getSearchWithNickNameRequestUserModel());
        ArrayList<ContactNumber> contactNumbers = new ArrayList<>();

        ContactNumber contactNumber = createContactNumber(searchObj);
        contactNumbers.add(contactNumber);
        // The number is saved before the existing-contact lookup, so the merge below adds an
        // already stored number.
        ZangiEngine.getInstance().getContactService().saveContactNumber(contactNumber);

        ContactsSyncService contactsService = ContactsSyncService.INSTANCE;
        // Looks up by number first and falls back to the nickname.
        Contact existContact = contactsService.getContactByNumber(searchObj.getNumber());
        if (existContact == null) {
            existContact = contactsService.getContactByNickname(searchObj.getNickname());
        }
        // A found contact takes the hit's names, gains the number and becomes the current contact;
        // its user-created name and identifier are copied into the entry.
        if (existContact != null) {
            contactInfo.setUserCreatedName(existContact.getUserCreatedFirstAndLastName());
            contactInfo.setIdentifier(existContact.getIdentifire());
            existContact.setFirstName(searchObj.getFirstname());
            existContact.setLastName(searchObj.getLastname());
            existContact.addContactNumbers(contactNumbers);
            ContactsManagerHelper.INSTANCE.setCurrentContact(existContact);
            ZangiEngine.getInstance().getContactService().updateContact(existContact);
        }

        // The entry always carries exactly the one number built from the hit.
        contactInfo.setContactNumbers(contactNumbers);

        ContactsManagerHelper.INSTANCE.setCurrentEntry(contactInfo);
        AbstractZangiActivity.startContactInfoACtivity(MainApplication.Companion.getContext(), true);
    }

    /**
     * Saves the hit's number and opens a chat with it without the transition animation.
     */
    public void inviteContact(ContactWrapper wrapper) {
        SearchWithNickNameRequestUserModel searchObj = wrapper.getSearchWithNickNameRequestUserModel();
        if (searchObj == null) {
            return;
        }
        List<ContactNumber> contactNumbers = new ArrayList<>();

        ContactNumber contactNumber = createContactNumber(searchObj);
        contactNumbers.add(contactNumber);
        ZangiEngine.getInstance().getContactService().saveContactNumber(contactNumber);
        // The number is passed through normalizeNumber twice before opening the chat.
        openChat(AppUtils.normalizeNumber(AppUtils.normalizeNumber(searchObj.getNumber())), false, true);
    }

    private void openChat(String number, boolean isGroup, boolean withoutAnimator) {
        ZangiConversationManager.INSTANCE.openChat(number, null, getActivity(), isGroup, null, null, null, withoutAnimator);
    }

    private void openConversation(Conversation conversation) {
        ZangiConversationManager.INSTANCE.openConversationScreen(conversation, getActivity(), null, null, false, false);
    }

    /**
     * A null contact sends a general invite with no targets; otherwise every email and full number
     * of the contact is sent to InvitationSender.
     */
    public void startInvite(Contact contact, AnimationControl animationControl) {
        if (contact == null) {
            InvitationSender.INSTANCE.inviteContacts(null, null, true, this, animationControl, null, null);
        } else {
            ContactsManagerHelper cu = ContactsManagerHelper.INSTANCE;
            List<String> emails = cu.getContactEmails(contact.getContactNumbers());
            List<String> numbers = cu.getContactFullNumbers(contact.getContactNumbers());
            InvitationSender.INSTANCE.inviteContacts(numbers, emails, true, this, animationControl, null, null);
        }
    }

    public boolean isSearchActive() {
        return searchMenuItem != null && MenuItemCompat.isActionViewExpanded(searchMenuItem);
    }

    @Override
    public void onItemClick(View view, int position) {
        onItemClicked(position);
    }

    @Override
    public void onItemLongClick(View view, int position) {

    }

    /**
     * Opens the multi-select screen, asking for ADD_TO_FAVORITES_ZANGI when the filter is ZANGI
     * and ADD_TO_FAVORITES otherwise.
     */
    public void openAddFavorites() {
        Intent intent = new Intent();
        intent.putExtra(AppConstants.CONTACTS_ACTION_KEY, contactsFilter == ZangiFilter.ZANGI ? ContactListAction.ADD_TO_FAVORITES_ZANGI : ContactListAction.ADD_TO_FAVORITES);
        NotificationHelper.getInstance().getScreenService().openActivityAnimated(MultiSelectContactsFragment.class, intent, null, Boolean.FALSE);
    }

    /**
     * Reruns the menu setup on the stored menu; this does nothing before onPrepareOptionsMenu has
     * stored one, since that method returns early on null.
     */
    public void refreshOptionsMenu() {
        onPrepareOptionsMenu(optionsMenu);
    }

    /**
     * An empty string stands for no menu or no SearchView.
     */
    public String getSearchText() {
        if (searchMenuItem != null && searchMenuItem.getActionView() != null && searchMenuItem.getActionView() instanceof SearchView) {
            return ((SearchView) searchMenuItem.getActionView()).getQuery().toString();
        }
        return "";
    }

    /**
     * Request code 7879 is the one onActivityResult checks before switching to channel creation.
     */
    public void openGroupMembers() {
        Intent inone = new Intent(getContext(), GroupMembersActivity.class);
        inone.putExtra("ABC", "FROM_HOME_ACTIVITY");
        inone.putExtra("IS_CHANNEL_BUTTON_CLICKED", true);
        startActivityForResult(inone, 7879);
    }

    public void setPickListener(PickListener listener) {
        selectionListener = listener;
    }

    @Override
    public void onMembersChanged() {

    }

    /**
     * RoomModel callback; the handling is posted to the main handler because it may leave the
     * screen.
     */
    @Override
    public void infoChanged(final Conversation conversation) {
        MainApplication.Companion.getMainHandler().post(() -> onConversationInfoChanged(conversation));
    }

    @Override
    public void requestResponce(GroupCommand command, Conversation conversation, String roomName) {
    }

    @Override
    public void requestFaild(GroupCommand command, String roomName, String error) {

    }

    @Override
    public void rollChanged(String roomName) {

    }

    @Override
    public void destroy() {

    }

    /**
     * Confirming removal unmarks the favourite locally at once, sends the removal to the server on
     * a separate thread, and refreshes the list, whatever the server later answers.
     */
    public void showFavoriteRemoveDialog(final Contact contact) {
        AlertDialog.Builder builder = AlertDialogHelper.createAlertBuilder(getActivity());
        builder.setTitle(R.string.favorites);
        builder.setMessage(R.string.favorite_long_click_text);
        builder.setCancelable(true);
        String ok = getActivity().getString(R.string.remove).toUpperCase();
        builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (contact == null) {
                    return;
                }
                // The local change comes first, so the list refresh below already reflects it.
                ContactChangeNotifier.INSTANCE.setFavorite(contact, false);
                final Contact contact1 = contact;
                // The HTTP call blocks, so it runs on its own named thread; a success result sends
                // the delete-favourite success broadcast.
                new Thread("ContactFavorite") {

                    @Override
                    public void run() {
                        try {
                            ServiceResult<String> result = HttpServiceImpl.getInstance().addToFavorite(contact1, false);
                            if (result != null && result.isOk()) {
                                getActivity().sendBroadcast(new Intent("com.zalrebex.elloapp.info_contact_delete_favorite_success"));
                            }
                        } catch (IOException e) {
                            Logger.errorWithThrowable(TAG, e.getMessage(), e);
                        }

                    }
                }.start();
                // These refreshes run right after the thread starts, not after it finishes.
                refreshEmptyState();
                updateFavoritesState();
                contactsRecycler.getRecycledViewPool().clear();
                // The row is refreshed by the contact's identifier through UpdateContactsTask,
                // with the recycled views cleared first.
                new UpdateContactsTask().executeOnExecutor(MainApplication.Companion.getMainExecutor(), contactsAdapter, new ArrayList<>(Collections.singletonList(contact.getIdentifire())), contactsFilter);
            }

        });
        builder.setNegativeButton(getActivity().getString(R.string.close).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {


            }
        });
        AlertDialog alert = builder.create();
        alert.show();
        alert.getWindow().setLayout(UiHelper.dpToPxInt(310), ViewGroup.LayoutParams.WRAP_CONTENT);
        AlertDialogHelper.setCurrentDialog(alert);
    }

    public void startInviteContacts(AnimationControl animationControl) {
        InvitationSender.INSTANCE.inviteContacts(null, null, false, this, animationControl, null, null);
    }

    /**
     * Must be called before onCreateView, which reads screenType to build the adapter; a
     * FOR_WHICH_SCREEN extra in the host intent still overrides it.
     */
    public void setScreenArgs(ContactsScreenType screenType, Object screenData) {
        this.screenType = screenType;
        this.screenData = screenData;
    }

    /**
     * Switches to multi-select group creation; switchScreen needs the options menu to exist.
     */
    public void startCreateGroup() {
        switchScreen(ContactsScreenType.CREATE_GROUP, true);
    }

    public void setToolbarController(ContactsTitleHost titleHost) {
        this.titleHost = titleHost;
    }

    /**
     * Ignores null and empty lists and keeps only numbers flagged isZangi 1.
     */
    public void addZangiNumbers(List<ContactNumber> numbers) {
        if (numbers == null || numbers.size() == 0) {
            return;
        }
        for (ContactNumber numberObj : numbers) {
            if (numberObj.isZangi() == 1) {
                zangiNumbers.add(numberObj);
            }
        }
    }

    /**
     * Sets up list gestures: any touch hides the keyboard, fling settling pauses avatar loading,
     * and scrolling updates the letter indicator.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        contactsRecycler.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideKeyboard2(view);
                // Returning false leaves the touch to the RecyclerView, so scrolling still works.
                return false;
            }
        });

        contactsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Avatar loading is paused only while a fling is settling and resumes on idle or
                // dragging.
                if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    defaultAvatarLoader.setPaused(true);
                } else {
                    defaultAvatarLoader.setPaused(false);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The indicator text is the first visible contact's getName value, skipped when
                // empty or a single space, and not updated while the chip bar is visible.
                ContactWrapper wrapper = (ContactWrapper) contactsAdapter.getItem(layoutManager.findFirstVisibleItemPosition());
                if (wrapper != null && wrapper.getContactObj() != null) {
                    String firstLetter = wrapper.getName();
                    if (!firstLetter.isEmpty() && !firstLetter.equals(" ")) {
                        if (membersScrollView.getVisibility() != View.VISIBLE) {
                            abcLetterView.setText(firstLetter);
                        }
                    }
                }
            }
        });
    }

    /**
     * An OK result for request 7879 with a data bundle stores the returned conversation and
     * switches to multi-select channel creation; other results are passed to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == 7879 && data != null) {
            Bundle returnBndl = data.getBundleExtra("data");
            if (returnBndl != null) {
                channelConversation = (Conversation) returnBndl.getSerializable("conversation");
                switchScreen(ContactsScreenType.CREATE_CHANNEL, true);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the view in order: find views, set the member limit, read intent extras, preselect
     * existing group members, create the adapter, choose the mode and filter, fill the list, then
     * schedule any preselection from the extras. maxMembers must be set before the member loop,
     * since toggleContactSelection checks it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.info(TAG, "OnCreateView");
        setHasOptionsMenu(true);
        Activity activity = getActivity();
        // The toolbar is taken only from a BaseFragmentActivity host; otherwise updateTitle needs
        // titleHost.
        if (activity instanceof BaseFragmentActivity) {
            toolbar = ((BaseFragmentActivity) activity).toolbar;
        }

        View view = inflater.inflate(R.layout.screen_tab_contacts, container, false);
        loaderBar = (LinearLayout) view.findViewById(R.id.loader_bar);
        notConnectedLayout = (LinearLayout) view.findViewById(R.id.not_con_layout);
        contactsRecycler = (RecyclerView) view.findViewById(R.id.rv_contacts);
        contactsRecycler.setHasFixedSize(true);
        abcLetterView = (TextView) view.findViewById(R.id.abc_letter);
        inviteLayout = (LinearLayout) view.findViewById(R.id.invite_layout);
        permissionLayout = (ScrollView) view.findViewById(R.id.contacts_permission_layout);
        Button permissionSettings = (Button) view.findViewById(R.id.permission_settings_button);
        groupMembersLayout = (LinearLayout) view.findViewById(R.id.group_chat_members_layout);
        membersScrollView = (HorizontalScrollView) view.findViewById(R.id.members_horizontal_scroll_view);
        progressLayout = (LinearLayout) view.findViewById(R.id.progress_layout);

        zangiContactPlace = (TextView) view.findViewById(R.id.zangi_contact_place);
        inviteTitle = (TextView) view.findViewById(R.id.zangi_contact_invite_title);
        inviteText = (TextView) view.findViewById(R.id.zangi_contact_invite_text);
        tvNoFound = (TextView) view.findViewById(R.id.tv_no_found);
        tvNoContact = (TextView) view.findViewById(R.id.tv_no_contact);

        permissionSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ContactsSyncService.INSTANCE.checkContactsAccess(true, null);
            }
        });

        // Used by the scroll listener to pause and resume avatar loading.
        defaultAvatarLoader = ImageLoader.create(getActivity(), UiUtils.getListItemHeight(getActivity()), R.drawable.ic_default_contact_avatar);
        // Decided from the screen type before the FOR_WHICH_SCREEN extra is read below.
        if (screenType.ordinal() == ContactsScreenType.GROUP_CALL.ordinal()) {
            maxMembers = 3;
        } else {
            maxMembers = 1000;
        }

        // getActivity() is dereferenced here without a check, so the fragment must be attached
        // when its view is created.
        Intent intent = getActivity().getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                if (bundle.containsKey("FOR_WHICH_SCREEN")) {
                    screenType = (ContactsScreenType) bundle.get("FOR_WHICH_SCREEN");
                }

                if (bundle.containsKey("KEY_SELECTED_NUMBER")) {
                    selectedNumber = bundle.getString("KEY_SELECTED_NUMBER", null);
                }
                if (bundle.containsKey("KEY_SELECTED_EMAIL")) {
                    selectedEmail = bundle.getString("KEY_SELECTED_EMAIL", null);
                }
                if (bundle.containsKey("com.zalrebex.elloapp.selectedcontactextid")) {
                    selectedContactExtId = bundle.getString("com.zalrebex.elloapp.selectedcontactextid", null);
                }
            }
        }
        // Each existing member gets a ContactNumber from ContactCache, or one made by
        // MediaFileUtils, and is recorded in existingMembers. Members whose number formats are
        // also preselected through toggleContactSelection, which adds their chips.
        if (sharedMembers != null) {
            groupMemberList = sharedMembers;
            // Cleared at once so that a later fragment does not reuse the same member list.
            sharedMembers = null;
            existingMembers = new ArrayList<>();
            for (int i = 0; i < groupMemberList.size(); i++) {
                String memberJid = groupMemberList.get(i).getMemberJid();
                String number = AppUtils.getNumberFromJid(memberJid);
                // The lookup passes both the number from the jid and the member's email.
                ContactNumber contactNumberFromCache = ContactCache.INSTANCE.findNumber(number, groupMemberList.get(i).getMemberEmail());
                if (contactNumberFromCache == null) {
                    contactNumberFromCache = MediaFileUtils.createContactNumber(number, groupMemberList.get(i).getMemberEmail());
                }
                existingMembers.add(contactNumberFromCache);
                ContactWrapper wrapper = new ContactWrapper();
                wrapper.setNotFinded(number);
                ContactNumber contactNumber = ZangiEngine.getInstance().getContactService().getContactNumber(memberJid, null);
                Contact contact = null;
                if (contactNumber != null) {
                    contact = contactNumber.getFirstContact();
                }
                // Unformattable members are recorded as existing but not preselected.
                String formatedNumber = AppUtils.formatNumber(contactNumberFromCache.getNumber(), AppUtils.getCountryCode(), false);
                if (formatedNumber != null) {
                    toggleContactSelection(wrapper, contact, contactNumberFromCache);
                }
            }
        }
        // The adapter gets the same selectedNumbers map, so picks made before and after this point
        // are both visible to it.
        contactsAdapter = new ContactsAdapter(this, getActivity(), screenType, this);
        contactsAdapter.setSelectedNumbers(selectedNumbers);
        layoutManager = new LinearLayoutManager(getContext());
        contactsRecycler.setLayoutManager(layoutManager);
        contactsRecycler.getRecycledViewPool().clear();
        contactsRecycler.setAdapter(contactsAdapter);
        contactsRecycler.setItemAnimator(new DefaultItemAnimator());
        // Multi-select is on for SINGLE_CHAT, GROUP_CHAT, GROUP_INFO, FORWARD_SCREEN and
        // GROUP_CALL; CREATE_GROUP and CREATE_CHANNEL turn it on only through switchScreen.
        multiSelect = screenType.ordinal() == ContactsScreenType.SINGLE_CHAT.ordinal() || screenType.ordinal() == ContactsScreenType.GROUP_CHAT.ordinal() || screenType.ordinal() == ContactsScreenType.GROUP_INFO.ordinal() || screenType.ordinal() == ContactsScreenType.FORWARD_SCREEN.ordinal() || screenType.ordinal() == ContactsScreenType.GROUP_CALL.ordinal();
        // Only GROUP_INFO listens for room changes; onDestroy removes the model in every case.
        if (screenType.ordinal() == ContactsScreenType.GROUP_INFO.ordinal()) {
            RoomManager.INSTANCE.addModel(this);
        }
        // Starts from the persisted filter code, with ALL as the default.
        contactsFilter = ZangiFilter.fromCode(PreferencesService.getInstance().getInt("lastSelectedMenuOption", ZangiFilter.ALL.getCode()));
        // Picking screens and CONTACTS_TAB_With_BUTTONS force ZANGI and persist it, replacing the
        // stored choice for later screens as well.
        if (multiSelect || screenType == ContactsScreenType.CONTACTS_TAB_With_BUTTONS) {
            contactsFilter = ZangiFilter.ZANGI;
            PreferencesService.getInstance().setInt("lastSelectedMenuOption", contactsFilter.getCode());
        }
        refreshContactList(true);
        // GROUP_INFO shows the chip row at once because existing members are already picked; the
        // chat and call screens leave its layout visibility untouched, and other screens hide it.
        switch (screenType) {
            case SINGLE_CHAT:
            case GROUP_CHAT:
            case GROUP_CALL:
                break;
            case GROUP_INFO:
                groupMembersLayout.setVisibility(View.VISIBLE);
                break;
            default:
                groupMembersLayout.setVisibility(View.GONE);
                break;
        }

        // Preselection from the extras runs through view.postDelayed, so the toggle happens after
        // the view is attached. An external id selects the matching number of the found contact;
        // an email builds a synthetic number; a plain number goes through onContactSelected.
        if (selectedNumber != null) {
            String countryCode = AppUtils.getCountryCode();
            String number = AppUtils.formatNumber(selectedNumber, countryCode, false);

            // The contact is found by the raw number, and its numbers are matched by comparing
            // formatted forms. Example: if both format to the same string, that entry is selected;
            // no match means nothing is preselected.
            if (selectedContactExtId != null) {
                final Contact contact = ContactsManagerHelper.INSTANCE.findContactByNumber(selectedNumber);
                ContactNumber foundNumber = null;
                // A number that cannot be formatted finds no match.
                if (number != null && contact != null) {
                    for (ContactNumber numberObj : contact.getContactNumbers()) {
                        if (number.equals(AppUtils.formatNumber(numberObj.getNumber(), countryCode, false))) {
                            foundNumber = numberObj;
                            break;
                        }
                    }
                }
                final ContactNumber contactNumber = foundNumber;

                if (contactNumber != null) {
                    // After 500 ms, the found number is toggled with a fresh wrapper holding the
                    // contact, so the row's checked state is recorded.
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ContactWrapper wrapper = new ContactWrapper();
                            wrapper.setContactObj(contact);
                            Boolean isSelected = toggleContactSelection(wrapper, contact, contactNumber);
                            updateSelectionState(wrapper, isSelected);
                        }
                    }, 500);
                }
            } else if (!TextUtils.isEmpty(selectedEmail)) {
                // The synthetic number is flagged isZangi 1, and its full number is the formatted
                // value, which may be null.
                final ContactNumber contactNumber = new ContactNumber();
                contactNumber.setNumber(selectedNumber);
                contactNumber.setEmail(selectedEmail);
                contactNumber.setZangi(1);
                contactNumber.setFullNumber(number);
                final ContactWrapper wrapper = new ContactWrapper();
                wrapper.setNotFinded(selectedEmail);
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Boolean isSelected = toggleContactSelection(wrapper, null, contactNumber);
                        updateSelectionState(wrapper, isSelected);
                    }
                }, 500);
            } else if (number != null) {
                // After 1000 ms, a wrapper with an unmatched string takes the normal lookup or
                // server search path.
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ContactWrapper wrapper = new ContactWrapper();
                        wrapper.setNotFinded(selectedNumber);
                        onContactSelected(wrapper);
                    }
                }, 1000);
            }
        }

        // The loader bar follows whether a contact import is running, as in onResume and
        // onContactImported.
        if (ImportContactsManager.INSTANCE.isImportInProgress()) {
            loaderBar.setVisibility(View.VISIBLE);
        } else {
            loaderBar.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Releases what the rest of the lifecycle registered: all NotificationCenter observers, the
     * avatar receiver registered in onViewCreated, and the room model.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        NotificationCenter.INSTANCE.removeObserver(this);
        getActivity().unregisterReceiver(avatarUpdateReceiver);
        RoomManager.INSTANCE.removeModel(this);
    }

    /**
     * Handles the invite item and the zangi_all toggle, which flips between ALL and ZANGI and
     * retitles the item to name the other option; other filter values are left alone.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.invite_friends) {
            BaseZangiFragment.shareAppInvitation(getContext(), "");
        } else if (id == R.id.zangi_all) {
            // The preference is written here and again inside changeMenuOption, with the same
            // code.
            if (contactsFilter == ZangiFilter.ALL) {
                PreferencesService.getInstance().setInt("lastSelectedMenuOption", ZangiFilter.ZANGI.getCode());
                item.setTitle(R.string.all_contacts);
                contactsFilter = ZangiFilter.ZANGI;
                changeMenuOption(ZangiFilter.ZANGI);
            } else if (contactsFilter == ZangiFilter.ZANGI) {
                PreferencesService.getInstance().setInt("lastSelectedMenuOption", ZangiFilter.ALL.getCode());
                item.setTitle(R.string.zangi_contacts);
                contactsFilter = ZangiFilter.ALL;
                changeMenuOption(ZangiFilter.ALL);
            }
        }

        // Every item also goes to the base handler.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Makes sure avatar loading is not left paused by a fling, and unregisters the load-failure
     * receiver only when onResume registered it.
     */
    @Override
    public void onPause() {
        super.onPause();
        defaultAvatarLoader.setPaused(false);
        Activity activity = getActivity();
        if (contactLoadFailedRegistered && contactLoadFailedReceiver != null && activity != null) {
            activity.unregisterReceiver(contactLoadFailedReceiver);
            contactLoadFailedRegistered = false;
        }
    }

    /**
     * Rebuilds the whole menu on each call and reassigns searchMenuItem and confirmMenuItem, which
     * many handlers use. It styles the search field, attaches query, focus and confirm listeners,
     * restores the filter from preferences and applies per-screen hints and visibility.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (menu == null || getActivity() == null) {
            return;
        }

        // Clearing first keeps repeated calls, such as refreshOptionsMenu, from adding duplicate
        // items.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.tab_contact_menu, menu);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        // From here on, code that reads searchMenuItem without a null check can run.
        searchMenuItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setMaxWidth(Integer.MAX_VALUE);
        AutoCompleteTextView searchTextView = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        // Losing focus while the search is expanded clears the query and, one second later,
        // restores ADJUST_RESIZE; any other focus change sets ADJUST_NOTHING so the keyboard does
        // not resize the list.
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (titleHost != null) {
                    // The host is told the search collapsed only on focus loss while the search is
                    // expanded.
                    if (!hasFocus && isSearchActive()) {
                        titleHost.onSearchFocusChanged(true);
                        resetSearch();
                    } else {
                        titleHost.onSearchFocusChanged(false);
                        setSoftInputAdjustNothing();
                    }
                }

                // This runs whether or not titleHost is set.
                if (!hasFocus && isSearchActive()) {
                    resetSearch();
                } else {
                    setSoftInputAdjustNothing();
                }
            }
        });

        // The edit frame's left and right margins are zeroed, and those params are applied to the
        // text view, when the frame is found.
        LinearLayout ll = (LinearLayout) searchView.findViewById(R.id.search_edit_frame);
        if (ll != null) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ll.getLayoutParams();
            lp.setMargins(0, lp.topMargin, 0, lp.bottomMargin);
            searchTextView.setLayoutParams(lp);
        }

        // Horizontal padding is removed so the text lines up with the toolbar.
        searchTextView.setPadding(0, searchTextView.getPaddingTop(), 0, searchTextView.getPaddingBottom());
        searchTextView.setTextColor(getResources().getColor(R.color.color_white));
        searchTextView.setHintTextColor(getResources().getColor(R.color.color_white_trans_9));
        // After a confirm, the search text is not focusable on the rebuilt menu.
        if (!searchEnabled) {
            searchTextView.setFocusable(false);
        }
        searchTextView.setHintTextColor(getResources().getColor(R.color.search_view_text_color));
        searchTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f);
        // Each text change refilters the adapter and, through the count callback, shows either the
        // list or the not-found state.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            private void showFilterResult(int count) {
                if (count > 0) {
                    showContactList();
                } else {
                    showSearchEmptyState();
                }
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                searchQuery = newText;

                // A non-empty query searches ALL contacts, except on SINGLE_CHAT, GROUP_CHAT and
                // GROUP_CALL, which keep the current filter; an empty query restores
                // contactsFilter.
                if (newText != null && !newText.isEmpty() && screenType != ContactsScreenType.SINGLE_CHAT && screenType != ContactsScreenType.GROUP_CHAT && screenType != ContactsScreenType.GROUP_CALL) {
                    contactsAdapter.setContactFilter(ZangiFilter.ALL);
                } else {
                    contactsAdapter.setContactFilter(contactsFilter);
                }
                // The callback receives the number of matches: above zero shows the list, zero
                // shows the not-found state.
                contactsAdapter.getFilter().filter(newText,
                        count -> {
                            showFilterResult(count);
                            return;
                        });

                // Returning false leaves the default SearchView handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                contactsAdapter.getFilter().filter(query);
                return false;
            }
        });

        // Returning true allows the search item to both expand and collapse.
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }
        });
        // The confirm item is visible unless a case below hides it.
        confirmMenuItem = menu.findItem(R.id.confirm_button);
        confirmMenuItem.setOnMenuItemClickListener(confirmClickListener);
        // CONTACTS_TAB_With_BUTTONS never shows the confirm item.
        if (screenType == ContactsScreenType.CONTACTS_TAB_With_BUTTONS) {
            confirmMenuItem.setVisible(false);
        }
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        final MenuItem item = menu.findItem(R.id.zangi_all);
        // The filter is reread from preferences, so the item title names the option that is not
        // active.
        contactsFilter = ZangiFilter.fromCode(PreferencesService.getInstance().getInt("lastSelectedMenuOption", ZangiFilter.ALL.getCode()));
        if (contactsFilter == ZangiFilter.ALL) {
            item.setTitle(R.string.zangi_contacts);
        } else {
            item.setTitle(R.string.all_contacts);
        }
        // The filter toggle item stays hidden on every screen type.
        item.setVisible(false);
        MenuItem inviteItem = menu.findItem(R.id.invite_friends);
        // GROUP_CALL and the chat screens get the name, number or email hint and a title refresh;
        // FORWARD_SCREEN hides confirm; every other screen hides confirm and uses the contact
        // search hint.
        switch (screenType) {
            case GROUP_CALL:
                searchTextView.setHint(R.string.enter_name_or_num_or_email_text);
                updateTitle();
                item.setVisible(false);
                inviteItem.setVisible(false);
                break;
            case SINGLE_CHAT:
            case GROUP_CHAT:
            case GROUP_INFO:
            case CONTACTS_TAB_With_BUTTONS:
                searchTextView.setHint(R.string.enter_name_or_num_or_email_text);
                updateTitle();
                // Only GROUP_CHAT and GROUP_INFO open the search right away.
                if (screenType.ordinal() != ContactsScreenType.SINGLE_CHAT.ordinal() && screenType.ordinal() != ContactsScreenType.CONTACTS_TAB_With_BUTTONS.ordinal()) {
                    isSearchExpanded();
                }
                item.setVisible(false);
                inviteItem.setVisible(false);
                break;
            // The invite item stays visible here.
            case FORWARD_SCREEN:
                item.setVisible(false);
                confirmMenuItem.setVisible(false);
                searchTextView.setHint(R.string.search);
                break;
            default:
                confirmMenuItem.setVisible(false);
                searchTextView.setHint(R.string.serch_view_hint_contact);
        }
        // Stored for refreshOptionsMenu and clearOptionsMenu.
        this.optionsMenu = menu;

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Registers the load-failure receiver, starts contact sync, refreshes the empty and permission
     * states, refreshes an open conversation screen and updates the loader bar.
     */
    @Override
    public void onResume() {
        super.onResume();
        // During an active call, or while the conversation screen is locked, nothing is registered
        // and the flag stays false, so onPause skips the unregister.
        if (CallSession.hasActiveCall()) {
            return;
        }

        ZangiConversationManager conversationManager = ZangiConversationManager.INSTANCE;
        if (conversationManager.isScreenLocked()) {
            return;
        }

        Logger.info(TAG, "!!!!!onResume");

        // Registered here and unregistered in onPause, so load failures are only handled while the
        // fragment is resumed.
        getActivity().registerReceiver(contactLoadFailedReceiver, new IntentFilter("com.zalrebex.elloapp.info_contact_load_failed"));
        contactLoadFailedRegistered = true;
        ContactsSyncService.INSTANCE.checkAndStart();
        refreshEmptyState();
        updateFavoritesState();
        // A conversation screen still held by its weak reference is refreshed too.
        if (conversationManager.getConversationScreen() != null && conversationManager.getConversationScreen().get() != null) {
            ((SmsConversationScreen) conversationManager.getConversationScreen().get()).refreshScreen();
        }

        // The loader bar shows while an import runs and is hidden otherwise.
        if (ImportContactsManager.INSTANCE.isImportInProgress()) {
            loaderBar.setVisibility(View.VISIBLE);
        } else {
            loaderBar.setVisibility(View.GONE);
        }
    }

    /**
     * Creates the receivers and observers and the confirm listener, then registers the avatar
     * receiver; these must exist before onResume registers the load-failure receiver and
     * onPrepareOptionsMenu attaches the listener.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.info(TAG, "!!!!!onViewCreated");

        contactsRecycler.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            contactsRecycler.setNestedScrollingEnabled(true);
        }
        // Must run before registerReceiver below, since it creates avatarUpdateReceiver.
        registerReceivers();
        // The lambda forwards to handleConfirm, whose result tells the menu whether the click was
        // consumed.
        confirmClickListener = item -> handleConfirm(item);
        // Unregistered in onDestroy.
        getActivity().registerReceiver(avatarUpdateReceiver, new IntentFilter("com.zalrebex.elloapp.UPDATE_SINGLE_CONTACT_AVATAR"));
    }

    /**
     * Looks up the row position by identifier and rebinds only that row; the recycled views are
     * cleared first so a stale holder is not reused.
     */
    public void refreshContactRow(final String id) {
        // Clearing the recycled views forces the changed row to be rebuilt from a new holder.
        contactsRecycler.getRecycledViewPool().clear();
        contactsAdapter.notifyItemChanged(contactsAdapter.findPositionByIdentifier(id));
    }
}
