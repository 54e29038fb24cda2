/*
 * Feeds a RecyclerView of contact rows for the contacts tab, pickers and group calls, and narrows
 * that list through an Android Filter. The filter runs on the Filter's worker thread and either
 * reloads a full list from ContactUtils.ContactChangeNotifier or matches the query against local
 * contacts and the server's user search. publishResults then swaps the result into
 * displayedContacts on the UI thread and redraws the list. Binding reads each row's view type from
 * its ContactWrapper and fills a ContactTabAdapterItem to match. Clicks are routed back to the
 * owning ContactsTabFragment, or to an InCallListener when the adapter was built for a group call.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.core.enums.ZangiFilter;
import com.zalrebex.zangi.core.managers.AvatarManager;
import com.zalrebex.zangi.core.managers.AvatarSizeType;
import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.contact.ContactWrapper;
import com.zalrebex.zangi.core.model.http.ProfileSearchObject;
import com.zalrebex.zangi.core.model.http.SearchWithNickNameRequestUserModel;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.services.impl.ContactsSyncService;
import com.zalrebex.zangi.core.services.impl.HttpServiceImpl;
import com.zalrebex.zangi.core.utils.AppUtils;
import com.zalrebex.zangi.core.utils.BitmapCache;
import com.zalrebex.zangi.core.utils.ContactUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.utils.UserAccount;
import com.zalrebex.zangi.interfaces.AvatarLoadCallback;
import com.zalrebex.zangi.items.ContactTabAdapterItem;
import com.zalrebex.zangi.managers.DrawableCache;
import com.zalrebex.zangi.screens.AvatarImageView;
import com.zalrebex.zangi.screens.BaseZangiFragment;
import com.zalrebex.zangi.screens.contacts.ContactsTabFragment;
import com.zalrebex.zangi.screens.contacts.ContactsTabFragment.ContactsScreenType;
import com.zalrebex.zangi.screens.groupcall.InCallListener;
import com.zalrebex.zangi.screens.listeners.ToggleListener;
import com.zalrebex.zangi.screens.settings.more.settings.ScreenMyAccount;
import com.zalrebex.zangi.utils.UiHelper;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Triple;
import kotlin.Unit;

/**
 * Each row's look and behaviour come from an integer view type carried by its ContactWrapper. 0 is
 * a contact, 1 a favorite, 5 a selectable search hit and 13 a user search result; the other types
 * are headers or fixed action rows.
 */
public class ContactsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SectionIndexer, Filterable {

    private static final String TAG = ContactsAdapter.class.getName();
    private final Context context;
    /**
     * Source list set by setContacts during empty-query filtering; it is returned as the filter
     * result and is not itself the list on screen.
     */
    private List<ContactWrapper> contacts = new ArrayList<>();
    private final Object contactsLock = new Object();
    /**
     * List the RecyclerView actually shows; positions passed to bind, click and lookup methods
     * index into this list.
     */
    private List<ContactWrapper> displayedContacts = new ArrayList<>();
    private final Object displayedLock = new Object();
    private ZangiFilter contactFilter = ZangiFilter.ALL;
    /**
     * Checked state keyed by contact id; a missing key is treated as unchecked when a checkbox is
     * bound.
     */
    private HashMap<Long, Boolean> checkedIds;
    private ContactsScreenType listType;
    /**
     * One title per row, rebuilt whenever the filtered list changes; getSections hands this array
     * out directly.
     */
    private String[] sectionTitles;
    /**
     * Held weakly so the adapter does not keep the listener alive; it is told whether the filtered
     * list came out empty.
     */
    private WeakReference<ToggleListener> emptyStateListener;
    /**
     * Time of the last accepted click on the elapsedRealtime clock, used to drop taps under 100 ms
     * apart.
     */
    private Long lastClickTime = 0L;
    /**
     * Numbers already chosen; rows are marked checked when one of their numbers appears among
     * these values.
     */
    private Map<Integer, ContactNumber> selectedNumbers = new HashMap<>();
    private boolean searchMode = false;
    private boolean multiSelect = false;
    /**
     * Last query the filter ran with; a non-empty value makes contact and favorite rows show
     * highlighted search text instead of the plain name.
     */
    private String searchText;
    /**
     * Set only by the group-call constructor; it changes which list an empty query reloads and
     * sends contact-row clicks to the InCallListener.
     */
    private boolean groupCallMode = false;
    private WeakReference<InCallListener> groupCallListener;
    private ContactsTabFragment contactsScreen;

    /**
     * Constructor for the contacts screen; it subscribes to contact-change notifications right
     * away, so edits to a shown contact redraw its row.
     */
    public ContactsAdapter(ContactsTabFragment contactsScreen, Context context, ContactsScreenType contactsScreenType, ToggleListener toggleListener) {
        this.emptyStateListener = new WeakReference<ToggleListener>(toggleListener);
        this.context = context;
        this.contactsScreen = contactsScreen;
        this.listType = contactsScreenType;
        registerListeners();
    }

    public void setCheckedIds(HashMap<Long, Boolean> _checkedIds) {
        checkedIds = _checkedIds;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int i) {
        int size = getItemCount();
        // A bind for a position past the end of the displayed list only logs, so a stale bind
        // after the list shrank does not throw.
        if (size > 0 && (i <= getItemCount() - 1)) {
            ContactWrapper wrapper = getDisplayedContacts().get(i);
            int type = vh.getItemViewType();
            // Every holder's view is a ContactTabAdapterItem, as onCreateViewHolder always builds
            // one.
            ContactTabAdapterItem item = (ContactTabAdapterItem) vh.itemView;
            // The tag records which wrapper the view currently shows; the async avatar callback
            // compares it to avoid painting a recycled view.
            item.setTag(wrapper);
            // Views are recycled across types, so the header flag, type and tap-to-select hint are
            // reset before the type-specific setup.
            item.setSingleLetter(false);
            item.setViewType(type);
            if (item.getMTvTapToSelect() != null)
                item.getMTvTapToSelect().setVisibility(View.GONE);
            switch (type) {
                case 0:
                    bindContactItem(wrapper, item);
                    break;
                case 1:
                    bindFavoriteItem(wrapper, (ContactViewHolder) vh);
                    break;
                // Types 2, 6, 9 and 15 are non-clickable section headers: an alphabet letter from
                // the wrapper, or a fixed string for favorites, the user and the description.
                case 2:
                    item.getLetterTextView().setText(wrapper.getRealName());
                    item.setSingleLetter(true);
                    item.setBackgroundDrawable(null);
                    item.setClickable(false);
                    break;
                case 6:
                    item.getLetterTextView().setText(context.getString(R.string.favorites));
                    item.setSingleLetter(true);
                    item.setBackgroundDrawable(null);
                    item.setClickable(false);
                    break;
                case 9:
                    item.getLetterTextView().setText(context.getString(R.string.you));
                    item.setSingleLetter(true);
                    item.setBackgroundDrawable(null);
                    item.setClickable(false);
                    break;
                case 7:
                    item.setIsInviteFreand();
                    item.configureItem(context.getString(R.string.title_invite_to_zangi), DrawableCache.instance.getInviteHeartDrawable(), false);
                    break;
                case 8:
                    item.configureItem(context.getString(R.string.add_to_favorites), DrawableCache.instance.getFavoriteUserDrawable(), false);
                    break;
                // Row for the user's own account, whose avatar comes from the user's own
                // conversation.
                case 10:
                    item.configureItem(true);
                    loadConversationAvatar(item.imageView);
                    break;
                case 5:
                    bindSelectableItem(wrapper, item);
                    break;
                case 15:
                    item.getLetterTextView().setText(context.getString(R.string.contacts_description));
                    item.setSingleLetter(true);
                    item.setBackgroundDrawable(null);
                    item.setClickable(false);
                    break;
                case 13:
                    bindSearchResultItem(wrapper, item);
                    break;
                case 14:
                    item.setIsInviteFreand();
                    item.configureItem(context.getString(R.string.create_group), ContextCompat.getDrawable(MainApplication.Companion.getMainContext(), R.drawable.ic_group_ello), false);
                    break;
                case 12:
                    item.setIsInviteFreand();
                    item.configureItem(context.getString(R.string.ig_create_channel_text), ContextCompat.getDrawable(MainApplication.Companion.getMainContext(), R.drawable.ic_channel_ello), false);
                    break;

            }
        } else {
            Logger.info("teeeeeeeeeester", "size  ===== " + getItemCount() + "            " + listType);
        }
    }

    public void setSearchMode(boolean searchMode) {
        this.searchMode = searchMode;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setListType(ContactsScreenType listType) {
        this.listType = listType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = new ContactTabAdapterItem(context, listType);
        RecyclerView.ViewHolder v = new ContactViewHolder(view);
        ContactTabAdapterItem item = (ContactTabAdapterItem) view;
        // At creation the item still has its initial view type, since no bind has set one yet.
        if (item.getViewType() == 0) {
            item.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover);
        }
        // The listeners capture the holder rather than a position, so the adapter position is read
        // when the click happens and reflects later list changes.
        view.setOnClickListener(v1 -> onItemClick(v, v1));
        view.setOnLongClickListener(v12 -> onItemLongClick(v, v12));

        return v;
    }

    /**
     * Dispatches a click by the row's view type to the matching action on the contacts screen,
     * after the 100 ms debounce.
     */
    private void onItemClick(RecyclerView.ViewHolder holder, View view) {
        // ignore clicks that follow the previous one too closely
        if (SystemClock.elapsedRealtime() - lastClickTime < 100) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();

        ContactTabAdapterItem item = (ContactTabAdapterItem) view;
        int viewType = item.getViewType();
        switch (viewType) {
            case 8: {
                contactsScreen.openAddFavorites();
                break;
            }
            // Favorites look up the wrapper by position; NO_POSITION (-1) or an index past the
            // list end means the row is gone, and the click is ignored.
            case 1: {
                List<ContactWrapper> items = getDisplayedContacts();
                int position = holder.getAdapterPosition();
                if ((position != RecyclerView.NO_POSITION) && (position < items.size())) {
                    ContactWrapper wrapper = items.get(position);
                    contactsScreen.getContactClickListener().onContactClick(wrapper.getFavoriteObj());
                }
                break;
            }
            // In a group call a contact tap reports the row's position as the member to remove.
            case 0: {
                if (!groupCallMode)
                    contactsScreen.onItemClick(view, holder.getAdapterPosition());
                else
                    groupCallListener.get().onMemberRemoved(holder.getAdapterPosition());
                break;
            }
            case 10: {
                BaseZangiFragment.getNavigator().openScreen(ScreenMyAccount.class);
                break;
            }
            case 7: {
                contactsScreen.startInviteContacts(item);
                break;
            }
            case 12: {
                contactsScreen.openGroupMembers();
                break;
            }
            case 14: {
                contactsScreen.startCreateGroup();
                break;
            }
            // On channel and group creation, single chat and group info, a search hit is passed to
            // onSearchContactClicked; elsewhere it is treated like an ordinary contact tap.
            case 5: {
                if (listType == ContactsScreenType.CREATE_CHANNEL || listType == ContactsScreenType.CREATE_GROUP || listType == ContactsScreenType.SINGLE_CHAT || listType == ContactsScreenType.GROUP_INFO)
                    contactsScreen.onSearchContactClicked(holder.getAdapterPosition());
                else
                    contactsScreen.onItemClick(view, holder.getAdapterPosition());
                break;
            }

            // A search result is invited on the tab with buttons and added as a new contact
            // elsewhere.
            case 13: {
                int position = holder.getAdapterPosition();
                if ((position != RecyclerView.NO_POSITION) && (position < displayedContacts.size())) {
                    ContactWrapper wrapper = displayedContacts.get(position);
                    if (listType == ContactsScreenType.CONTACTS_TAB_With_BUTTONS) {
                        contactsScreen.inviteContact(wrapper);
                    } else {
                        contactsScreen.addNewContact(wrapper);
                    }
                }
                break;
            }

        }
    }

    /**
     * Only favorite rows act on a long press, yet true is returned for every row, so the long
     * press is always consumed and never falls through to a click.
     */
    private boolean onItemLongClick(RecyclerView.ViewHolder holder, View view) {
        ContactTabAdapterItem item = (ContactTabAdapterItem) view;
        int viewType = item.getViewType();
        if (viewType == 1) {
            List<ContactWrapper> items = getDisplayedContacts();
            int position = holder.getAdapterPosition();
            if ((position != RecyclerView.NO_POSITION) && (position < items.size())) {
                ContactWrapper wrapper = items.get(position);
                contactsScreen.getContactClickListener().onContactLongClick(wrapper.getFavoriteObj());
            }
        }
        return true;
    }

    /**
     * Replaces the source list and clears searchText; a null list leaves the old one in place.
     */
    public void setContacts(List<ContactWrapper> contacts) {
        searchText = "";
        if (contacts == null) {
            return;
        }
        synchronized (contactsLock) {
            this.contacts = contacts;
        }
        // Titles are built from displayedContacts as it stands now, not from the list just set.
        sectionTitles = new String[getDisplayedContacts().size()];
        for (int i = 0; i < getDisplayedContacts().size(); i++) {
            ContactWrapper wrapper = getDisplayedContacts().get(i);
            sectionTitles[i] = wrapper.getName();
        }
    }

    public void setContactFilter(ZangiFilter filter) {
        this.contactFilter = filter;
    }

    /**
     * The lock only guards the reference swap; callers then use the returned list without holding
     * it.
     */
    private List<ContactWrapper> getDisplayedContacts() {
        synchronized (displayedLock) {
            return displayedContacts;
        }
    }

    private void setDisplayedContacts(List<ContactWrapper> displayedContacts) {
        synchronized (displayedLock) {
            this.displayedContacts = displayedContacts;
        }
    }

    /**
     * The observer is keyed on this adapter, and the callback gets the changed contact's
     * identifier.
     */
    private void registerListeners() {
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationId.CONTACT_CHANGED, this::onContactChanged);
    }

    public void setSelectedNumbers(Map<Integer, ContactNumber> numbers) {
        this.selectedNumbers = numbers;
    }

    /**
     * Shows the current account's avatar by looking up the user's own single chat. The account key
     * is parsed into a phone number without the plus sign; if parsing fails, a toast is shown and
     * the image is left as is.
     */
    private void loadConversationAvatar(AvatarImageView imageView) {
        imageView.setVisibility(View.VISIBLE);
        String number = NotificationHelper.getInstance().getAccountService().getCurrentAccount().getKey();
        String phoneNumber = AppUtils.parsePhoneNumberWithoutPlus(number, AppUtils.getIdentityZipCode(), false);
        Logger.info(TAG, "!!!!!Start conversation with " + phoneNumber);
        if (phoneNumber == null) {
            Toast.makeText(context, R.string.invalid_number, Toast.LENGTH_SHORT).show();
            return;
        }
        // When no conversation exists yet, a single chat is created in memory only to resolve the
        // avatar source.
        Conversation conversation = NotificationHelper.getInstance().getMessagingService().findConversation(phoneNumber);
        if (conversation == null) {
            conversation = new Conversation();
            conversation.createSingleChat(phoneNumber);
        }
        // A linked contact supplies the avatar by identifier; otherwise the conversation JID is
        // used. System-message conversations get the app icon instead.
        if (!conversation.isSystemMessage()) {
            if (!conversation.getContactNumber().getContacts().isEmpty()) {
                imageView.loadAvatar(conversation.getContactNumber().getContacts().get(0).getIdentifire());

            } else {
                imageView.loadAvatar(conversation.getConversationJid(), conversation.isGroup(), null);
            }
        } else {
            imageView.setBackgroundResource(0);
            imageView.setBitmapToView(BitmapFactory.decodeResource(context.getResources(), R.drawable.zangi_icon));
        }
    }

    @Override
    public Filter getFilter() {
        return new ContactFilter();
    }

    @Override
    public Object[] getSections() {
        return sectionTitles;
    }

    @Override

    public int getPositionForSection(int section) {
        return section;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        return getDisplayedContacts().get(position).getItemViewType();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return getDisplayedContacts() == null ? 0 : getDisplayedContacts().size();
    }

    /**
     * Builds the displayed list on the Filter's worker thread, which is why the blocking user
     * search below can run here.
     */
    class ContactFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            if (constraint == null) {
                constraint = "";
            }
            String filterString = constraint.toString();

            FilterResults results = new FilterResults();
            ArrayList<ContactWrapper> filteredContacts = new ArrayList<ContactWrapper>();
            // Only an empty String takes this branch; any other empty CharSequence falls through
            // to the search code with an empty filterString.
            if (constraint.equals("")) {
                // Without contacts permission the source list is replaced by an empty one, so the
                // list shows nothing and the empty-state listener is told so.
                if (ContactsSyncService.INSTANCE.checkContactsAccess(false, null)) {
                    // Reload order: group call and search mode take the plain contacts list, the
                    // tab with buttons its own tab list, and other screens all or app-only
                    // contacts by contactFilter.
                    if (groupCallMode) {
                        setContacts(ContactUtils.ContactChangeNotifier.INSTANCE.getContactsList());
                    } else if (searchMode) {
                        ArrayList<ContactWrapper> allContacts = ContactUtils.ContactChangeNotifier.INSTANCE.getContactsList();
                        setContacts(allContacts);
                    } else if (listType == ContactsScreenType.CONTACTS_TAB_With_BUTTONS) {
                        setContacts(ContactUtils.ContactChangeNotifier.INSTANCE.getContactsTabList());
                    } else {
                        if (contactFilter == ZangiFilter.ALL) {
                            setContacts(ContactUtils.ContactChangeNotifier.INSTANCE.getAllContactsList());
                        } else {
                            setContacts(ContactUtils.ContactChangeNotifier.INSTANCE.getZangiContactsList());
                        }
                    }
                    // A multi-selection picks among contacts: the favorites' header and add row, and the create rows, are the tab's.
                    if (multiSelect) {
                        contacts.removeIf(wrapper -> wrapper.getItemViewType() == 6 || wrapper.getItemViewType() == 8 || wrapper.getItemViewType() == 12 || wrapper.getItemViewType() == 14);
                    }
                    searchText = filterString;
                    results.values = contacts;
                    results.count = contacts.size();

                    return results;
                } else {
                    contacts = new ArrayList<ContactWrapper>();
                    searchText = filterString;
                    results.values = contacts;
                    results.count = contacts.size();
                    return results;
                }
            }

            // Holding contactsLock keeps setContacts from swapping the source list while a search
            // runs.
            synchronized (contactsLock) {

                // Local matching runs in group-call or search mode, except on the channel, group,
                // single chat and group info screens; those take the server-search branch below.
                if ((groupCallMode || searchMode) && !(listType == ContactsScreenType.CREATE_CHANNEL || listType == ContactsScreenType.CREATE_GROUP || listType == ContactsScreenType.SINGLE_CHAT || listType == ContactsScreenType.GROUP_INFO)) {
                    // the favorites header is held aside and only put back while this flag is set
                    int favoritesHeaderIndex = 0;
                    ContactWrapper favoritesHeader = null;
                    boolean addFavoritesHeader = false;
                    ArrayList<ContactWrapper> _contacts = groupCallMode ? ContactUtils.ContactChangeNotifier.INSTANCE.getContactsList() : ContactUtils.ContactChangeNotifier.INSTANCE.getContactsList();
                    // Letter headers (type 2) never match. A contact matches on its lowercased
                    // name or on one of its numbers or emails; non-contact rows are kept only for
                    // an empty filter string.
                    for (ContactWrapper wrapper : _contacts) {
                        Contact contact = wrapper.getContactObj();
                        if (wrapper.getItemViewType() == 2) {
                            continue;
                        }
                        if (contact != null) {
                            // The lowercased name is tested against filterString as given; with
                            // contactFilter set to app-only, a name match still needs
                            // contact.isZangi().
                            if (contact.getName() != null && contact.getName().toLowerCase().contains(filterString)) {
                                if (contactFilter == ZangiFilter.ALL || contact.isZangi()) {
                                    filteredContacts.add(wrapper);
                                    continue;
                                }
                            }
                            if (contact.getContactNumbers() != null && contact.getContactNumbers().size() > 0) {
                                for (ContactNumber number : contact.getContactNumbers()) {
                                    // A number counts only when it is not email-backed;
                                    // email-backed entries match through their email instead.
                                    // Under app-only filtering the matching entry must have
                                    // isZangi() equal to 1.
                                    if ((number.getNumber() != null && number.getNumber().contains(filterString) && !number.isHaveEmail()) || (number.getEmail() != null && number.getEmail().contains(filterString))) {
                                        if (contactFilter == ZangiFilter.ALL || number.isZangi() == 1) {
                                            filteredContacts.add(wrapper);
                                            break;
                                        }
                                    }
                                }
                            }
                        } else {
                            if (filterString.isEmpty()) {
                                if (wrapper.getItemViewType() == 6) {
                                    favoritesHeaderIndex = filteredContacts.size();
                                    favoritesHeader = wrapper;
                                    continue;
                                }
                                filteredContacts.add(wrapper);
                            }
                        }
                    }
                    if (favoritesHeader != null && addFavoritesHeader) {
                        filteredContacts.add(favoritesHeaderIndex, favoritesHeader);
                    }
                    // In search mode a query with no hits yields one placeholder row carrying the
                    // query text, so the list is not left empty.
                    if (filteredContacts.isEmpty() && !filterString.isEmpty() && searchMode) {
                        ContactWrapper wrapper = new ContactWrapper();
                        wrapper.setNotFinded(filterString);
                        filteredContacts.add(wrapper);
                    }
                } else {
                    // Queries of two characters or fewer return an empty list here; e.g. "ab"
                    // gives no rows and "abc" searches.
                    if (filterString.length() > 2) {
                        if (!searchMode) {
                            // Outside search mode, matching contacts from the full list become
                            // search-result wrappers. The name test uses the lowercased display
                            // name, while the user-created, user-name and first-and-last-name
                            // fields are tested unchanged.
                            for (ContactWrapper wrapper : ContactUtils.ContactChangeNotifier.INSTANCE.getAllContactsList()) {
                                Contact contact = wrapper.getContactObj();
                                if (wrapper.getItemViewType() == 2) {
                                    continue;
                                }
                                if (contact != null && contact.getName() != null) {
                                    boolean shouldBeAdded = contact.getName().toLowerCase().contains(filterString) || contact.getUserCreatedFirstAndLastName().contains(filterString) || contact.getUserName().contains(filterString) || contact.getUserFirstNameAndLastName().contains(filterString);
                                    if (shouldBeAdded) {
                                        SearchWithNickNameRequestUserModel searchWithNickNameRequestUserModel = new SearchWithNickNameRequestUserModel();
                                        // The same model is overwritten for each number, so a
                                        // contact with several numbers ends up described by its
                                        // last one. A null nickname falls back to the email.
                                        for (ContactNumber contactNumber : contact.getContactNumbers()) {
                                            String nickName = contactNumber.getNickName();
                                            if (nickName == null) {
                                                nickName = contactNumber.getEmail();
                                            }
                                            searchWithNickNameRequestUserModel.setNickname(nickName);
                                            searchWithNickNameRequestUserModel.setNumber(contactNumber.getNumber());
                                            searchWithNickNameRequestUserModel.setEmail(contactNumber.getEmail());
                                            if (contactNumber.getProfile() != null) {
                                                searchWithNickNameRequestUserModel.setFirstname(contactNumber.getProfile().getFirstName());
                                                searchWithNickNameRequestUserModel.setLastname(contactNumber.getProfile().getLastName());
                                                searchWithNickNameRequestUserModel.setAvatarHash(contactNumber.getProfile().getImg());
                                            } else {
                                                searchWithNickNameRequestUserModel.setFirstname(contact.getFirstName());
                                                searchWithNickNameRequestUserModel.setLastname(contact.getLastName());
                                            }
                                        }
                                        searchWithNickNameRequestUserModel.setContact(wrapper.getContactObj());
                                        ContactWrapper contactWrapper = new ContactWrapper();
                                        contactWrapper.setSearchWithNickNameRequestUserModel(searchWithNickNameRequestUserModel);
                                        filteredContacts.add(contactWrapper);

                                    }
                                }
                            }
                        }
                        // Blocking server search with the query encoded as JSON; a null result or
                        // body adds nothing beyond the local matches.
                        ServiceResult<ArrayList<SearchWithNickNameRequestUserModel>> result = HttpServiceImpl.getInstance().searchUser(buildSearchQuery(filterString));
                        if (result != null && result.getBody() != null) {
                            for (int i = 0; i < result.getBody().size(); i++) {
                                // Entries whose number equals the signed-in user's username are
                                // skipped, so users never find themselves.
                                if (!result.getBody().get(i).getNumber().equals(UserAccount.INSTANCE.getUsername())) {
                                    ContactWrapper wrapper = new ContactWrapper();
                                    SearchWithNickNameRequestUserModel userModel = result.getBody().get(i);
                                    // A hit is tied to a local contact by full number, then by
                                    // nickname, then by email; the first lookup that finds one
                                    // wins and sets the result's my-contact flag.
                                    Contact contact = ContactsSyncService.INSTANCE.getContactByFullNumber(userModel.getNumber());
                                    if (contact == null)
                                        contact = ContactsSyncService.INSTANCE.getContactByNumber(userModel.getNickname());
                                    if (contact == null) {
                                        contact = ContactsSyncService.INSTANCE.getContactByNumber(userModel.getEmail());
                                    }
                                    if (contact == null) {
                                        userModel.setMyContact(false);
                                    } else {
                                        userModel.setMyContact(true);
                                        userModel.setContact(contact);
                                    }

                                    wrapper.setSearchWithNickNameRequestUserModel(userModel);
                                    // Search mode keeps every hit, labelled with its nickname.
                                    // Otherwise only users who are not yet contacts are added,
                                    // next to the local matches.
                                    if (searchMode) {
                                        wrapper.setNotFinded(userModel.getNickname());
                                        filteredContacts.add(wrapper);
                                    } else {
                                        if (!wrapper.getSearchWithNickNameRequestUserModel().isMyContact()) {
                                            filteredContacts.add(wrapper);
                                        }
                                    }
                                }
                            }
                            // Only the server-result path sorts; local-only results keep their
                            // source order.
                            if (searchMode) {
                                filteredContacts = sortByMyContact(filteredContacts);
                            }
                        }
                    }
                }
            }

            searchText = filterString;
            results.values = filteredContacts;
            results.count = filteredContacts.size();
            // Assigned here on the worker thread, so section titles can change before
            // publishResults updates the rows.
            sectionTitles = new String[filteredContacts.size()];
            for (int i = 0; i < filteredContacts.size(); i++) {
                ContactWrapper wrapper = filteredContacts.get(i);
                sectionTitles[i] = wrapper.getName();
            }
            return results;
        }

        /**
         * Sorts the list in place so known contacts come first: Boolean.compare(true, false) is 1,
         * negated to -1. For [stranger A, contact B, stranger C] the result is [B, A, C], because
         * Collections.sort is stable within each group. Every entry must carry a search model or
         * the comparison throws.
         */
        private ArrayList<ContactWrapper> sortByMyContact(final List<ContactWrapper> lst) {

            Collections.sort(lst, new Comparator<ContactWrapper>() {
                @Override
                public int compare(ContactWrapper o1, ContactWrapper o2) {
                    int value1 = Boolean.compare(o1.getSearchWithNickNameRequestUserModel().isMyContact(), o2.getSearchWithNickNameRequestUserModel().isMyContact());
                    if (value1 == 0) {
                        return value1;
                    }
                    return -value1;
                }
            });
            return (ArrayList<ContactWrapper>) lst;
        }

        /**
         * Wraps the key in a ProfileSearchObject with no profile and serializes it via
         * UiHelper.toJson; the local Gson instance is not used.
         */
        private String buildSearchQuery(String searchKey) {
            ProfileSearchObject searchObject = new ProfileSearchObject();
            searchObject.setSearchKey(searchKey);
            searchObject.setProfileBean(null);

            Gson gson = new Gson();
            return UiHelper.toJson(searchObject);
        }


        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if (results != null && results.values != null) {
                setDisplayedContacts((ArrayList<ContactWrapper>) results.values);
            } else {
                setDisplayedContacts(new ArrayList<ContactWrapper>());
            }
            ToggleListener toggleListener = emptyStateListener != null ? emptyStateListener.get() : null;
            if (toggleListener != null) {
                if (getDisplayedContacts().isEmpty()) {
                    toggleListener.onToggle(true);
                } else {
                    toggleListener.onToggle(false);
                }
            }
            ContactsAdapter.this.notifyDataSetChanged();

        }


    }


    /**
     * Plain holder; all per-row state lives on the ContactTabAdapterItem itself.
     */
    private class ContactViewHolder extends RecyclerView.ViewHolder {
        public ContactViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Fills a contact row: avatar, invite label, checkbox state, and either the plain name or the
     * highlighted match.
     */
    private void bindContactItem(final ContactWrapper wrapper, ContactTabAdapterItem item) {
        if (wrapper.getContactObj() != null && !wrapper.getContactObj().getIdentifire().equals("")) {
            Contact contact = wrapper.getContactObj();
            item.imageView.loadAvatar(contact.getIdentifire());
        }
        // True on the chat, group, channel and group-call screens. The invite label appears only
        // elsewhere, and only for contacts with no number flagged as an app user.
        Boolean showInviteButton = listType.ordinal() == ContactsScreenType.SINGLE_CHAT.ordinal() || listType.ordinal() == ContactsScreenType.GROUP_CHAT.ordinal() || listType.ordinal() == ContactsScreenType.GROUP_INFO.ordinal() || listType.ordinal() == ContactsScreenType.CREATE_CHANNEL.ordinal() || listType.ordinal() == ContactsScreenType.CREATE_GROUP.ordinal() || listType.ordinal() == ContactsScreenType.GROUP_CALL.ordinal();

        if ((!showInviteButton && wrapper.getContactObj() != null && !hasZangiNumber(wrapper.getContactObj().getContactNumbers()))) {
            item.getLabelTextView().setVisibility(View.VISIBLE);
            item.getLabelTextView().setOnClickListener((View v) -> {
                onContactButtonClick(wrapper, item, v);
            });
        } else {
            if (item.getMLabelTextView() != null)
                item.getLabelTextView().setVisibility(View.GONE);
        }
        // The checkbox is created once on multi-select, channel and group creation screens and then reused when
        // the view is recycled.
        if ((multiSelect || listType == ContactsScreenType.CREATE_CHANNEL || listType == ContactsScreenType.CREATE_GROUP) && item.getCheckBox() == null) {
            item.createCheckBox();
        }
        // Group info derives the checked state from selectedNumbers. Other screens use checkedIds
        // keyed by contact id, and an absent id means unchecked.
        if (item.getCheckBox() != null && wrapper.getContactObj() != null) {
            if (listType.ordinal() == ContactsScreenType.GROUP_INFO.ordinal())
                item.getCheckBox().setCheked(isContactSelected(wrapper.getContactObj()));
            else if (checkedIds != null && checkedIds.get(wrapper.getContactObj().getId()) != null) {
                item.getCheckBox().setCheked(checkedIds.get(wrapper.getContactObj().getId()));
            } else {
                item.getCheckBox().setCheked(false);
            }
        }
        if (item.getMLetterTextView() != null)
            item.getLetterTextView().setVisibility(View.GONE);
        if (item.getMSeperatorLineView() != null)
            item.getSeperatorLineView().setVisibility(View.GONE);
        // With an active query the plain name view is hidden and the search view shows the display
        // name with the query highlighted.
        if (searchText != null && !searchText.equals("")) {
            item.textView.setVisibility(View.GONE);
            item.getSearchTextView().setVisibility(View.VISIBLE);
            if (wrapper.getContactObj() != null) {
                item.textView.setText(wrapper.getContactObj().getDisplayName());
            }
            if (wrapper.getContactObj() != null)
                UiHelper.highlightSearchText(item.getSearchTextView(), wrapper.getContactObj().getDisplayName(), searchText, TextView.BufferType.SPANNABLE);
        } else {
            if (item.getMSearchTextView() != null)
                item.getSearchTextView().setVisibility(View.GONE);
            item.textView.setVisibility(View.VISIBLE);
            if (wrapper.getContactObj() != null) {
                item.textView.setText(wrapper.getContactObj().getDisplayName());
            }
        }
        // The selected marker follows the contact's add-group flag and is hidden on recycled views
        // when that flag is off.
        if (wrapper.getContactObj() != null && wrapper.getContactObj().isAddGroup()) {
            item.getSelectedImageView().setVisibility(View.VISIBLE);
        } else if (item.getMSelectedImageView() != null)
            item.getSelectedImageView().setVisibility(View.GONE);
    }

    /**
     * Fills a favorite row. The name is empty and the label hidden when the wrapper has no
     * favorite contact.
     */
    private void bindFavoriteItem(final ContactWrapper wrapper, ContactViewHolder vh) {
        ContactTabAdapterItem item = (ContactTabAdapterItem) vh.itemView;
        item.setViewType(1);
        item.setSingleLetter(false);

        Contact favoriteUser = wrapper.getFavoriteObj();
        String text = null;
        if (favoriteUser != null) {
            text = favoriteUser.getName();
            item.imageView.loadAvatar(favoriteUser.getIdentifire());
            // True on the single chat, group chat, group info and group call screens. The invite
            // label is hidden there and for app-user favorites, and shown otherwise.
            Boolean showInviteButton = !(listType.ordinal() != ContactsScreenType.SINGLE_CHAT.ordinal() && listType.ordinal() != ContactsScreenType.GROUP_CHAT.ordinal() && listType.ordinal() != ContactsScreenType.GROUP_INFO.ordinal() && listType.ordinal() != ContactsScreenType.GROUP_CALL.ordinal());
            if (showInviteButton || (wrapper.getFavoriteObj() != null && wrapper.getFavoriteObj().isZangi())) {
                if (item.getMLabelTextView() != null)
                    item.getLabelTextView().setVisibility(View.GONE);
            } else {
                item.getLabelTextView().setVisibility(View.VISIBLE);
                item.getLabelTextView().setOnClickListener((View v) -> {
                    onFavoriteButtonClick(wrapper, v);
                });
            }

        } else {
            item.getLabelTextView().setVisibility(View.GONE);
        }
        if (searchText != null && !searchText.equals("")) {
            item.textView.setVisibility(View.GONE);
            item.getSearchTextView().setVisibility(View.VISIBLE);
            UiHelper.highlightSearchText(item.getSearchTextView(), text, searchText, TextView.BufferType.SPANNABLE);
        } else {
            if (item.getMSearchTextView() != null)
                item.getSearchTextView().setVisibility(View.GONE);
            item.textView.setVisibility(View.VISIBLE);
            item.textView.setText(text);
        }
    }

    /**
     * Fills a search-hit row from its not-found text, with the default avatar and a checkbox.
     */
    private void bindSelectableItem(final ContactWrapper wrapper, ContactTabAdapterItem item) {
        item.configureItem(wrapper.getNotFinded(), DrawableCache.instance.getDefaultContactAvatarDrawable(), true);
        if (listType.ordinal() == ContactsScreenType.CREATE_CHANNEL.ordinal() || listType.ordinal() == ContactsScreenType.CREATE_GROUP.ordinal() || listType.ordinal() == ContactsScreenType.SINGLE_CHAT.ordinal() || listType.ordinal() == ContactsScreenType.GROUP_INFO.ordinal()) {
            SearchWithNickNameRequestUserModel requestUserModel = wrapper.getSearchWithNickNameRequestUserModel();
            Boolean isChecked = false;
            // On the creation, single chat and group info screens, a hit is checked when a
            // selected number equals its number by plain or full form. For example, a selected
            // number with full form "+123" matches a hit whose number is "+123".
            if (selectedNumbers.size() > 0 && requestUserModel != null) {
                for (ContactNumber number : selectedNumbers.values()) {
                    if (number.getNumber().equals(requestUserModel.getNumber()) || number.getFullNumber().equals(requestUserModel.getNumber())) {
                        isChecked = true;
                        break;
                    }
                }
            }

            item.getCheckBox().setCheked(isChecked);
        }
        if (item.getMLabelTextView() != null)
            item.getLabelTextView().setVisibility(View.GONE);
    }

    private void onFavoriteButtonClick(ContactWrapper wrapper, View view) {
        contactsScreen.startInvite(wrapper.getFavoriteObj(), null);
    }

    private void onContactButtonClick(ContactWrapper wrapper, ContactTabAdapterItem item, View view) {
        contactsScreen.startInvite(wrapper.getContactObj(), item);
    }

    /**
     * Fills a server search row: nickname, avatar, and an add or remove label depending on whether
     * the user is already a contact.
     */
    private void bindSearchResultItem(final ContactWrapper wrapper, ContactTabAdapterItem item) {
        String number = wrapper.getSearchWithNickNameRequestUserModel().getNumber();
        String nickName = wrapper.getSearchWithNickNameRequestUserModel().getNickname();
        Drawable defaultAvatarDrawable = DrawableCache.instance.getDefaultContactAvatarDrawable();

        item.configureItem(nickName, defaultAvatarDrawable, false);

        // The action label is hidden on the contacts tab with buttons and on channel creation.
        if (listType == ContactsScreenType.CONTACTS_TAB_With_BUTTONS || listType == ContactsScreenType.CREATE_CHANNEL) {
            item.getLabelTextView().setVisibility(View.GONE);
        } else {
            item.getLabelTextView().setVisibility(View.VISIBLE);
            item.changeLabelTextView(true);
        }
        if (wrapper.getSearchWithNickNameRequestUserModel().getContact() != null && !wrapper.getSearchWithNickNameRequestUserModel().getContact().getIdentifire().equals("")) {
            Contact contact = wrapper.getSearchWithNickNameRequestUserModel().getContact();
            item.imageView.loadAvatar(contact.getIdentifire());
        } else {
            // Avatars of non-contacts are cached by number plus a size suffix: the small-size key
            // holds the circular bitmap and the "original" key the downloaded one.
            String key = number + AvatarManager.INSTANCE.getAvatarSize(AvatarSizeType.SMALL);
            String bigKey = number + "original";
            Bitmap cache = BitmapCache.INSTANCE.getBitmap(key);

            if (cache == null) {
                if (!TextUtils.isEmpty(wrapper.getSearchWithNickNameRequestUserModel().getAvatar())) {
                    // The callback may arrive after the view was recycled, so the bitmap is
                    // applied only if the view's tag is still this wrapper.
                    loadRemoteAvatar(wrapper.getSearchWithNickNameRequestUserModel().getAvatar(), bitmaps -> {
                        Bitmap big = bitmaps.getSecond();
                        Bitmap small = bitmaps.getFirst();
                        // Despite their names, big holds the circular small bitmap and small holds
                        // the downloaded image, matching the Triple built in loadRemoteAvatar.
                        if (big != null) {
                            BitmapCache.INSTANCE.putBitmap(key, big);
                            BitmapCache.INSTANCE.putBitmap(bigKey, small);
                            if (item.getTag() == wrapper)
                                item.imageView.setBitmap(big);
                        } else if (item.getTag() == wrapper) {
                            item.imageView.setBitmap(DrawableCache.instance.loadBitmapFor(context, R.drawable.ic_default_contact_avatar));
                        }
                    });
                } else {
                    item.imageView.setBitmap(DrawableCache.instance.loadBitmapFor(context, R.drawable.ic_default_contact_avatar));
                }
            } else {
                item.imageView.setBitmap(cache);
            }
        }

        // With a linked contact the label offers removal of the native contact; without one it
        // adds the user from the search result.
        Contact contact = wrapper.getSearchWithNickNameRequestUserModel().getContact();
        boolean isContact = false;
        if (contact != null) {
            item.getLabelTextView().setText(context.getString(R.string.remove));
            isContact = true;
        } else {
            item.getLabelTextView().setText(context.getString(R.string.add_text));
        }
        final boolean isNew = isContact;
        item.getLabelTextView().setOnClickListener((View v) -> {
            if (isNew) {
                ContactsSyncService.INSTANCE.deleteNativeContact(contact.getIdentifire(), null);
            } else {
                ContactsSyncService.INSTANCE.addContactFromSearch(wrapper.getSearchWithNickNameRequestUserModel(), null);
            }
        });
        // Channel creation needs a checkbox on search rows too; it is created once and reused
        // across binds.
        if (listType == ContactsScreenType.CREATE_CHANNEL && item.getCheckBox() == null) {
            item.createCheckBox();
        }
    }

    /**
     * Downloads off the main thread on the app's executor. onPostExecute runs on the UI thread and
     * passes Triple(downloaded bitmap, circular small avatar, "") to the callback.
     */
    private void loadRemoteAvatar(String url, AvatarLoadCallback avatarLoadListener) {
        AsyncTask<String, Void, Bitmap> bitmapAsyncTask = new AsyncTask<String, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... strings) {
                if (strings[0] == null) return null;
                return downloadBitmap(strings[0]);
            }

            @Override
            protected void onPostExecute(Bitmap b) {
                super.onPostExecute(b);
                Bitmap small = UiHelper.toCircleAvatar(b, AvatarSizeType.SMALL);
                Triple<Bitmap, Bitmap, String> bitmaps = new Triple<>(b, small, "");
                avatarLoadListener.onAvatarLoaded(bitmaps);
            }
        };
        bitmapAsyncTask.executeOnExecutor(MainApplication.Companion.getMainExecutor(), url);
    }

    /**
     * Fetches and decodes an image over HTTP. The connection is always disconnected, and any
     * IOException is logged and returns null; this blocks, so it must not run on the UI thread.
     */
    public Bitmap downloadBitmap(String url) {
        try {
            URL urlc = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) urlc.openConnection();
            try {
                connection.setDoInput(true);
                connection.connect();
                try (InputStream input = connection.getInputStream()) {
                    return BitmapFactory.decodeStream(input);
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            Logger.info("testersearch", "  nkar error                   " + e);
            return null;
        }
    }

    /**
     * Linear scan of displayed rows for a contact with this identifier; returns -1 when none
     * matches, including header rows without a contact.
     */
    public int findContactPosition(String identifier) {
        List<ContactWrapper> contacts = getDisplayedContacts();
        ContactWrapper wrapper;
        for (int i = 0; i < contacts.size(); i++) {
            wrapper = contacts.get(i);
            Contact contact = wrapper.getContactObj();
            if (contact != null && contact.getIdentifire().equals(identifier)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Observer for contact changes. The payload must be a String identifier, and only the row
     * showing that contact is redrawn. Unit is returned to fit the Kotlin callback type.
     */
    private Unit onContactChanged(Object o) {
        if (o == null) {
            return Unit.INSTANCE;
        }

        String identifier = null;
        if (o instanceof String) {
            identifier = (String) o;
        }
        if (identifier == null) {
            return Unit.INSTANCE;
        }

        int position = findContactPosition(identifier);

        if (position != -1) {
            notifyItemChanged(position);
        }
        return Unit.INSTANCE;
    }

    /**
     * Returns null rather than throwing for an out-of-range position, and logs the error.
     */
    public Object getItem(int position) {
        if (getDisplayedContacts() == null) {
            return null;
        }

        try {
            return getDisplayedContacts().get(position);
        } catch (IndexOutOfBoundsException e) {
            Logger.error(TAG, e.getMessage() + e.getCause());
            return null;
        }
    }

    /**
     * Matches on the wrapper's own identifier, not the contact's; rows with a null identifier are
     * skipped and -1 means not found.
     */
    public int findPositionByIdentifier(String identifier) {
        if (getDisplayedContacts().size() > 0) {
            for (int i = 0; i < getDisplayedContacts().size(); i++) {
                if (getDisplayedContacts().get(i).getIdentifier() != null) {
                    if (getDisplayedContacts().get(i).getIdentifier().equals(identifier)) {
                        return i;
                    }
                }
            }
        }

        return -1;
    }

    /**
     * True when any of the contact's numbers is among the selected values, compared with
     * ContactNumber.equals; empty selections or a null contact give false.
     */
    private Boolean isContactSelected(Contact item) {
        Boolean isSelected = false;
        if (selectedNumbers.size() > 0 && item != null) {
            for (ContactNumber number : item.getContactNumbers()) {
                if (selectedNumbers.values().contains(number)) {
                    isSelected = true;
                    break;
                }
            }
        }
        return isSelected;
    }

    /**
     * Returns true when at least one number has isZangi() equal to 1; null or empty lists give
     * false.
     */
    public boolean hasZangiNumber(List<ContactNumber> numbers) {
        if (numbers == null || numbers.isEmpty()) {
            return false;
        }

        boolean result = false;

        List<ContactNumber> zangiNumbers = new ArrayList<>(numbers.size());

        for (ContactNumber number : numbers) {
            if (number.isZangi() == 1) {
                zangiNumbers.add(number);
                result = true;
            }
        }
        return result;
    }

    /**
     * Group-call constructor with no contacts screen and no empty-state listener. Contact-row
     * clicks go to the InCallListener, and empty queries reload the plain contacts list.
     */
    public ContactsAdapter(Context context, ContactsScreenType contactsScreenType, InCallListener listener) {
        this.groupCallListener = new WeakReference<>(listener);
        this.context = context;
        this.listType = contactsScreenType;
        groupCallMode = true;
        registerListeners();
    }
}
