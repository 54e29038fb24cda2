/*
 * Lists the messages that carry links from the chats named in the launching intent, loading them
 * on a background thread and letting the user search, open or select them. onCreateView sets up
 * the adapter, the layout manager and touch handling, enables the options menu, and starts a
 * LinkLoadTask. The task's main-thread step fills linkAdapter and switches between the list and
 * the empty placeholder. Submitting a search freezes scrolling, stores the query in the
 * SharedMediaController and restarts the task with it. A tap opens the message's first link in an
 * in-app web view when online, or toggles selection while SharedMediaActivity reports selected
 * items.
 */
package com.zalrebex.zangi.screens.shared.media;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.core.enums.ContentFilter;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.UserStatus;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.ConversationsCache;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.screens.BaseZangiFragment;
import com.zalrebex.zangi.screens.ShowWebView;
import com.zalrebex.zangi.screens.contacts.CustomLayoutManager;
import com.zalrebex.zangi.screens.shared.media.adapter.LinkListAdapter;
import com.zalrebex.zangi.interfaces.ItemClickListener;
import com.zalrebex.zangi.interfaces.MediaSelectionHost;
import com.zalrebex.zangi.interfaces.SharedMediaController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SharedMediaLinkFragment extends BaseZangiFragment implements MediaSelectionHost{
	
	private final String canonicalName = SharedMediaLinkFragment.class.getCanonicalName();
	/**
	 * Filter used by every load here and checked by updateOptionsMenu.
	 */
	private ContentFilter mediaType = ContentFilter.LINK;
	
	/**
	 * Chat ids read from the activity intent in onCreateView.
	 */
	private String[] extraStrings;
	private LinearLayout noLinkLayout;
	private LinkListAdapter linkAdapter;
	/**
	 * The most recent load; it is cancelled when another load starts or the fragment is destroyed.
	 */
	private LinkLoadTask linkTask;
	private SharedMediaController fragmentHost;
	private CustomLayoutManager layoutManager;

	/**
	 * Gathers the messages that match the filter across the given chats in the background and
	 * gives them to linkAdapter on the main thread. Its inputs are fixed at construction.
	 */
	public class LinkLoadTask extends AsyncTask<Void, Void, List<ZangiMessage>> {

		private final ContentFilter mediaType;
		private final String[] chatIds;
		private final String searchText;

		LinkLoadTask(ContentFilter mediaType, String[] chatIds, String searchText) {
			this.mediaType = mediaType;
			this.chatIds = chatIds;
			this.searchText = searchText;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected List<ZangiMessage> doInBackground(Void... params) {
			List<ZangiMessage> messageList = new ArrayList<ZangiMessage>();

			// A task cancelled before it runs returns at once. AsyncTask does not deliver the
			// result of a cancelled task to onPostExecute.
			if (isCancelled()) {
				return null;
			}
			// Each chat's matches are appended in array order before the reversal below.
			for (String chat : chatIds) {
				if (chat.toLowerCase().startsWith("gid")) {
				}
				List<ZangiMessage> linkList = NotificationHelper.getInstance().getStorageService().getMessagesByFilter(chat, searchText, mediaType);
				messageList.addAll(linkList);
			}
			// Reverses the combined list as a whole. If chats {A, B} return [a1, a2] and [b1], the
			// adapter gets [b1, a2, a1]: the last chat's entries come first, and each chat's own
			// order is flipped.
			Collections.reverse(messageList);
			return messageList;

		}
		@Override
		protected void onPostExecute(List<ZangiMessage> result) {
			super.onPostExecute(result);
			// Results of a replaced load are dropped without logging.
			if (isCancelled()) {
				return;
			}
			linkAdapter.setMessages(result);
			// A full rebind happens only when there are items; otherwise the no-link placeholder
			// is shown.
			if (linkAdapter.getItemCount() > 0) {
				noLinkLayout.setVisibility(View.GONE);
				linkAdapter.notifyDataSetChanged();
			} else {
				noLinkLayout.setVisibility(View.VISIBLE);
			}
			// Lifts the scroll lock set when a search is submitted.
			layoutManager.setScrollEnabled(true);
		}
	}
	
	/**
	 * Registers the screen name and screen type with the base fragment at construction.
	 */
	public SharedMediaLinkFragment() {
		onPhoneNumberSelected(canonicalName);
		setCurrentScreen(ScreenType.SHARED_MEDIA_FRAGMENT);
	}

	/**
	 * Cancels any previous load without interrupting its thread. A query that is running still
	 * finishes, but its result is discarded because the task is marked cancelled.
	 */
	private void startLinkTask(ContentFilter mediaType, String[] chatIds, String searchText) {
		if (linkTask != null) {
			linkTask.cancel(false);
		}
		linkTask = new LinkLoadTask(mediaType, chatIds, searchText);
		linkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Enables the options menu only for the LINK and FILE filters; any other filter, or null,
	 * disables it. It is called only from onCreateView, with the LINK filter.
	 */
	private void updateOptionsMenu(ContentFilter selectedItem) {
		if (selectedItem != null) {
			switch (selectedItem) {
				case LINK:
				case FILE: {
					setHasOptionsMenu(true);
				}
				break;
				default: {
					setHasOptionsMenu(false);
				}
			}
		} else {
			setHasOptionsMenu(false);
		}
	}
	
	/**
	 * Toggles the message in the adapter's selection list, redraws that row, and passes the whole
	 * selection to SharedMediaActivity, which the cast requires the host to be.
	 */
	private void toggleMessageSelection(int pos, ZangiMessage message) {
		if (linkAdapter.getSelectedMessages().contains(message)) {
			removeMessage(message);
		} else {
			addMessage(message);
		}
		linkAdapter.notifyItemChanged(pos);
		((SharedMediaActivity) getActivity()).setLinkMessageList(linkAdapter.getSelectedMessages());
	}

	@Override
	public void clearSelection() {
		List<ZangiMessage> messageList = linkAdapter.getSelectedMessages();
		linkAdapter.setSelectedMessages(new ArrayList<ZangiMessage>());
		for (int i = 0; i < messageList.size(); i++) {
			int pos = linkAdapter.indexOfMessage(messageList.get(i).getMsgId());
			linkAdapter.notifyItemChanged(pos);
		}
	}

	@Override
	public void refresh() {
		startLinkTask(mediaType, extraStrings, null);
		linkAdapter.setSelectedMessages(new ArrayList<ZangiMessage>());
	}
	
	public void removeMessage(ZangiMessage message) {
		linkAdapter.getSelectedMessages().remove(message);
	}

	public void addMessage(ZangiMessage message) {
		linkAdapter.getSelectedMessages().add(message);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.shared_media_menu, menu);
		SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
		// Removes the width cap so the expanded search view can fill the toolbar.
		searchView.setMaxWidth(Integer.MAX_VALUE);
		
		SearchView.SearchAutoComplete textView = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
		LinearLayout searchPlate = (LinearLayout) searchView.findViewById(R.id.search_edit_frame);
		
		// Sets the edit frame's left and right margins to zero, keeps the vertical ones, and
		// applies the same parameters to the text field.
		if (searchPlate != null) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) searchPlate.getLayoutParams();
			params.setMargins(0, params.topMargin, 0, params.bottomMargin);
			textView.setLayoutParams(params);
		}
	    textView.setPadding(0, textView.getPaddingTop(), 0, textView.getPaddingBottom());
	    textView.setTextColor(getResources().getColor(R.color.color_white));
	    textView.setHintTextColor(getResources().getColor(R.color.search_view_text_color));
	    textView.setHint(R.string.search);
	    
	    searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
	        public void onFocusChange(View v, boolean queryTextFocused) {
	        	// Search mode changes only while the "Link" tab is current.
	        	if (fragmentHost.getCurrentFragmentTag().equals("Link")) {
		            if(!queryTextFocused) {
		            	fragmentHost.changeSearchMode(false);
		    		} else { 
		    			fragmentHost.changeSearchMode(true);
		    		}
	        	}
            }
        });
		
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String queryText) {
				// Scrolling stays off until the restarted task's onPostExecute turns it back on.
				layoutManager.setScrollEnabled(false);
				if (queryText != null) {
					//set searchText=queryText 
					fragmentHost.setSearchText(queryText);
				}
				//get task data
				startLinkTask(mediaType, extraStrings, queryText);	
				return false;
			}
			
			@Override
			public boolean onQueryTextChange(String queryText) {
				// Typing does not filter; only a submitted query restarts the load.
				return false;
			}
		});
		
		// Links the search view to this activity's searchable configuration, taken from the system
		// search service.
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
		// When the menu is recreated in search mode, the search view is expanded and the stored
		// query restored without submitting it.
		if (fragmentHost.getSearchMode()) {
			searchView.setIconified(false);
			searchView.setQuery(fragmentHost.getSearchText(), false);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.shared_media_link_fragment, container, false);
		layoutManager = new CustomLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
		ItemClickListener itemClickListener = new ItemClickListener() {
			@Override
			public void onItemLongClicked(View v, int position) {
				SharedMediaLinkFragment.this.onItemLongClick(position);
			}
			
			@Override
			public void onItemClicked(View v, int position) {
				SharedMediaLinkFragment.this.onItemClick(position);
			}
		};
		
		linkAdapter = new LinkListAdapter(getActivity(), itemClickListener);
		
		noLinkLayout = (LinearLayout) view.findViewById(R.id.no_link_layout);
		
		RecyclerView linkList = (RecyclerView) view.findViewById(R.id.recycler_view);
		linkList.setLayoutManager(layoutManager);
		linkList.setNestedScrollingEnabled(true);
		linkList.setAdapter(linkAdapter);
		linkList.setHasFixedSize(true);
		
		// Any touch on the list hides the soft keyboard. Returning false passes the event on to
		// the RecyclerView, so scrolling and item clicks still work.
		linkList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				hideKeyboard2(view);
				return false;
			}
		});

		extraStrings = getActivity().getIntent().getStringArrayExtra(AppConstants.userPhoneNumberForMediaKey);
		// Turns the options menu on, because the filter is LINK.
		updateOptionsMenu(mediaType);
		// Initial load with no search text.
		startLinkTask(mediaType, extraStrings, null);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Any exception thrown by the cancel call is printed, and teardown continues.
			linkTask.cancel(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Logger.debug(canonicalName, "onDestroy");
	}
	
	public void onItemClick(int position) {
		ZangiMessage message = linkAdapter.getItem(position);
		// With no items selected, a tap opens the link; otherwise it toggles selection.
		if (((SharedMediaActivity) getActivity()).selectedItemsCount == 0) {
			Conversation conv = ConversationsCache.INSTANCE.getConversationByJid(message.getChat());

			// Taps are ignored on messages from a sensitive channel whose user status equals the
			// NO_MEMBER ordinal.
			if (conv.isSensitiveChannel() 
					&& conv.getZangiGroup() != null 
					&& conv.getZangiGroup().getChannel().getUserStatus().intValue() == UserStatus.NO_MEMBER.ordinal()) {
				return;
			}

			new Intent(Intent.ACTION_VIEW);
			// Only the message's first link is opened.
			openLink(message.getMessageLinks().get(0).getUri(), getContext());

		} else {
			toggleMessageSelection(position, message);
		}
	}

	public void onItemLongClick(int position) {
		// A long press always toggles selection, which starts selection mode.
		toggleMessageSelection(position, linkAdapter.getItem(position));
	}

	/**
	 * Opens the URL in the in-app ShowWebView screen when the network service reports that the
	 * device is online. A null or empty URL and the offline case both show the same not-connected
	 * toast.
	 */
	void openLink(String url, Context context) {
		boolean connetionstatus = NotificationHelper.getInstance().getNetworkService().isOnline();
		if (connetionstatus) {
			if (url != null && !url.isEmpty()) {
				Intent intent = new Intent((SharedMediaActivity) getActivity(), ShowWebView.class);
				// The new-task flag is added to the intent before the activity is started.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("url", url);
				getActivity().startActivity(intent);
			} else {
				Toast.makeText(context, context.getString(R.string.not_connected), Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(context, context.getString(R.string.not_connected), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Must be set before the options menu is built, because the menu and focus callbacks read it.
	 */
	public void setFragmentHost(SharedMediaController fragmentHost){
		this.fragmentHost = fragmentHost;
	}
}
