/*
 * Shows the file messages of one or more chats in a vertical list, loads them off the main thread,
 * and lets the user search, open or select them. onCreateView builds the adapter and layout
 * manager, reads the chat ids from the activity intent into extraStrings, and starts a
 * DocumentLoadTask. The task queries storage for each chat and then, on the main thread, gives the
 * combined list to the adapter and switches between the list and the empty placeholder. Submitting
 * a search disables scrolling and restarts the task with the query, and the task's main-thread
 * step turns scrolling back on. A tap opens or downloads the file, or toggles selection while the
 * activity reports selected items; the selection is copied to SharedMediaActivity.
 */
package com.zalrebex.zangi.screens.shared.media;

import android.app.SearchManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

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
import com.zalrebex.zangi.core.utils.FileUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.managers.RtlUtils;
import com.zalrebex.zangi.screens.BaseZangiFragment;
import com.zalrebex.zangi.screens.contacts.CustomLayoutManager;
import com.zalrebex.zangi.screens.shared.media.adapter.MediaGridAdapter;
import com.zalrebex.zangi.interfaces.ItemClickListener;
import com.zalrebex.zangi.interfaces.MediaSelectionHost;
import com.zalrebex.zangi.interfaces.SharedMediaController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SharedMediaDocumentFragment extends BaseZangiFragment implements MediaSelectionHost {

	private final String canonicalName = SharedMediaDocumentFragment.class.getCanonicalName();
	/**
	 * Content filter passed to every load this fragment starts; here it is fixed to files.
	 */
	private ContentFilter mediaType = ContentFilter.FILE;
	private LinearLayout noDocumentLayout;
	/**
	 * Chat ids read from the launching intent in onCreateView. The value is null when the extra is
	 * absent, and then startDocumentTask loads nothing.
	 */
	private String[] extraStrings;
	private MediaGridAdapter documentAdapter;
	/**
	 * The most recently started load, kept so that a newer start or onDestroy can cancel it.
	 */
	private DocumentLoadTask documentTask;
	/**
	 * Parent controller that holds the search mode, the search text and the current tab tag. The
	 * menu and focus callbacks read it without a null check.
	 */
	private SharedMediaController fragmentHost;
	private CustomLayoutManager layoutManager;
	
	/**
	 * Collects messages that match one filter and an optional search text across several chats on
	 * a background thread, then publishes them to documentAdapter on the main thread. Its inputs
	 * are captured at construction, so later changes to the fragment's fields do not affect a load
	 * that is already running.
	 */
	public class DocumentLoadTask extends AsyncTask<Void, Void, List<ZangiMessage>> {

		private final ContentFilter mediaType;
		private final String[] chatIds;
		private final String searchText;

		DocumentLoadTask(ContentFilter mediaType, String[] chatIds, String searchText) {
			this.mediaType = mediaType;
			this.chatIds = chatIds;
			this.searchText = searchText;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		private void refreshList() {
			documentAdapter.notifyDataSetChanged();
		}

		@Override
		protected List<ZangiMessage> doInBackground(Void... params) {
			List<ZangiMessage> messageList = new ArrayList<ZangiMessage>();

			// A task cancelled before it runs skips every query. AsyncTask does not call
			// onPostExecute for a cancelled task, so the null returned here never reaches the
			// adapter.
			if (isCancelled()) {
				return null;
			}

			// Results are appended chat by chat in array order. With ids {A, B}, every match from
			// A comes before every match from B, and no sorting or de-duplication happens here.
			for (String chat : chatIds) {
				if (chat.toLowerCase().startsWith("gid")) {
				}
				// searchText is null for the initial load and for refresh; after a search submit
				// it holds the submitted query.
				List<ZangiMessage> tmpList = NotificationHelper.getInstance().getStorageService().getMessagesByFilter(chat, searchText, mediaType);
				messageList.addAll(tmpList);
			}
			
			return messageList;
		}

		@Override
		protected void onPostExecute(List<ZangiMessage> result) {
			super.onPostExecute(result);
			// Drops results from a load that a newer search or refresh has replaced.
			if (isCancelled()) {
				Logger.debug(canonicalName, "stopped");
				return;
			}
			// The adapter receives result here on the main thread before its item count is read.
			documentAdapter.setMessages(result);
			// A full rebind is issued only when there are items; for an empty result the
			// placeholder layout is shown instead.
			if (documentAdapter.getItemCount() > 0) {
				noDocumentLayout.setVisibility(View.GONE);
				documentAdapter.notifyDataSetChanged();
			} else {
				noDocumentLayout.setVisibility(View.VISIBLE);
			}
			// Re-enables the scrolling that onQueryTextSubmit disabled, so the list stays frozen
			// until a search result arrives.
			layoutManager.setScrollEnabled(true);
		}
	}
	
	/**
	 * Registers the screen name and screen type with the base fragment at construction, before any
	 * view exists.
	 */
	public SharedMediaDocumentFragment() {
		onPhoneNumberSelected(canonicalName);
		setCurrentScreen(ScreenType.SHARED_MEDIA_FRAGMENT);
	}

	/**
	 * When chatIds is null the current list is left unchanged. Otherwise the previous load is
	 * cancelled with interruption before the new one starts, so only the latest load publishes its
	 * results. The thread pool executor lets this load run in parallel instead of queueing behind
	 * other tasks on the serial executor.
	 */
	private void startDocumentTask(ContentFilter mediaType, String[] chatIds, String searchText) {
		if (chatIds != null) {
			if (documentTask != null) {
				documentTask.cancel(true);
			}
			documentTask = new DocumentLoadTask(mediaType, chatIds, searchText);
			documentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	/**
	 * Adds or removes the message from the adapter's selection list, redraws only that row, then
	 * passes the whole selection to the host activity. The cast requires the host activity to be a
	 * SharedMediaActivity.
	 */
	private void toggleMessageSelection(int pos, ZangiMessage message) {
		if (documentAdapter.getSelectedMessages().contains(message)) {
			removeMessage(message);
		} else {
			addMessage(message);
		}
		documentAdapter.notifyItemChanged(pos);
		((SharedMediaActivity) getActivity()).setDocumentMessagesList(documentAdapter.getSelectedMessages());
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.shared_media_menu, menu);
		SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
		// Removes the default width cap so the expanded search view can span the toolbar.
		searchView.setMaxWidth(Integer.MAX_VALUE);
		SearchView.SearchAutoComplete textView = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
		LinearLayout searchPlate = (LinearLayout) searchView.findViewById(R.id.search_edit_frame);
		// Sets the left and right margins of the edit frame to zero, keeps its top and bottom
		// margins, and applies the same parameters to the text field.
		if (searchPlate != null) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) searchPlate.getLayoutParams();
			params.setMargins(0, params.topMargin, 0, params.bottomMargin);
			textView.setLayoutParams(params);
		}
		
		searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean queryTextFocused) {
				// Focus changes update search mode only while the "Document" tab is current, so
				// the controller's mode is not changed from a tab that is not showing.
				if (fragmentHost.getCurrentFragmentTag().equals("Document")) {
					if (!queryTextFocused) {
						fragmentHost.changeSearchMode(false);
					} else {
						fragmentHost.changeSearchMode(true);
					}
				}
			}
		});
		textView.setPadding(0, textView.getPaddingTop(), 0, textView.getPaddingBottom());
		textView.setTextColor(getResources().getColor(R.color.color_white));
		textView.setHintTextColor(getResources().getColor(R.color.search_view_text_color));
		textView.setHint(R.string.search);
		
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String queryText) {
				// Typing does not filter the list; results change only when a query is submitted.
				return false;
			}
			
			@Override
			public boolean onQueryTextSubmit(String queryText) {
				// Scrolling stays disabled until the restarted task's onPostExecute re-enables it.
				layoutManager.setScrollEnabled(false);
				if(queryText != null){
					//set searchText=queryText 
					fragmentHost.setSearchText(queryText);
				}
				//get task data
				startDocumentTask(mediaType, extraStrings, queryText);
				return false;
			}
		});
		
		if (searchManager != null) {
			// Assumes current activity is the searchable activity
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
		}
		
		// When the menu is recreated in search mode, the search view is reopened and the previous
		// query is restored without being submitted, so no new load starts.
		if (fragmentHost.getSearchMode()) {
			searchView.setIconified(false);
			searchView.setQuery(fragmentHost.getSearchText(), false);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.shared_media_document_fragment, container, false);
		noDocumentLayout = (LinearLayout) view.findViewById(R.id.no_document_layout);
		// Kept in a field because search submission and task completion both toggle its scrolling.
		layoutManager = new CustomLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
		boolean isLayoutRtl = RtlUtils.INSTANCE.isRtl();
		ItemClickListener itemClickListener = new ItemClickListener() {
			@Override
			public void onItemLongClicked(View v, int position) {
				SharedMediaDocumentFragment.this.onItemLongClick(position);
			}

			@Override
			public void onItemClicked(View v, int position) {
				SharedMediaDocumentFragment.this.onItemClick(position);
			}
		};
		
		documentAdapter = new MediaGridAdapter(getActivity(), itemClickListener, isLayoutRtl);
		RecyclerView documentList = (RecyclerView) view.findViewById(R.id.recycler_view);
		documentList.setLayoutManager(layoutManager);
		documentList.setNestedScrollingEnabled(true);
		documentList.setAdapter(documentAdapter);
		documentList.setHasFixedSize(true);
		// Chat ids come from the activity's intent; if the extra is missing, the initial load
		// below is skipped.
		extraStrings = getActivity().getIntent().getStringArrayExtra(AppConstants.userPhoneNumberForMediaKey);
		setHasOptionsMenu(true);
		startDocumentTask(mediaType, extraStrings, null);
		
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Cancels a load that may still be running. Any exception thrown here is printed, and
			// teardown continues.
			documentTask.cancel(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Logger.debug(canonicalName, "onDestroy");
	}
	
	public void onItemClick(int position) {
		ZangiMessage message = documentAdapter.getItem(position);
		// With nothing selected, a tap opens the document; once any item is selected, a tap
		// toggles selection instead.
		if (((SharedMediaActivity) getActivity()).selectedItemsCount == 0) {
			Conversation conv = ConversationsCache.INSTANCE.getConversationByJid(message.getChat());
	
			// Taps are ignored on messages from a sensitive channel whose user status equals the
			// NO_MEMBER ordinal.
			if (conv.isSensitiveChannel() 
					&& conv.getZangiGroup() != null 
					&& conv.getZangiGroup().getChannel().getUserStatus().intValue() == UserStatus.NO_MEMBER.ordinal()) {
				return;
			}
	
			String fileType = message.getZangiFileInfo().getFileType();
			String filePath = message.getFilePath();
			// Appends the file type as an extension when the path lacks it; for example, path
			// "report" with type "pdf" becomes "report.pdf". This adjusted path is used only to
			// check whether the file exists locally.
			if (!TextUtils.isEmpty(fileType) && !TextUtils.isEmpty(filePath) && !filePath.endsWith(fileType)) {
				filePath = filePath + "." + fileType;
			}
	
			if (new File(filePath).exists()) {
				FileUtils.openFile(message.getFilePath(), message.getZangiFileInfo().getFileType(), getActivity());
			} else {
				// When the file is not stored locally, it is fetched using the message's file
				// info.
				FileUtils.downloadFile(null, message.getZangiFileInfo(), getActivity());
			}
		} else {
			toggleMessageSelection(position, message);
		}
	}

	/**
	 * A long press always toggles selection, which is how selection mode starts.
	 */
	public void onItemLongClick(int pos) {
		toggleMessageSelection(pos, documentAdapter.getItem(pos));
	}
	
	@Override
	public void clearSelection() {
		List<ZangiMessage> messageList = documentAdapter.getSelectedMessages();
		documentAdapter.setSelectedMessages(new ArrayList<ZangiMessage>());
		for (int i = 0; i < messageList.size(); i++) {
			int pos = documentAdapter.indexOfMessage(messageList.get(i).getMsgId());
			documentAdapter.notifyItemChanged(pos);
		}
	}
	
	@Override
	public void refresh() {
		startDocumentTask(mediaType, extraStrings, null);
		documentAdapter.setSelectedMessages(new ArrayList<ZangiMessage>());
	}
	
	public void removeMessage(ZangiMessage message) {
		documentAdapter.getSelectedMessages().remove(message);
	}
	
	public void addMessage(ZangiMessage message) {
		documentAdapter.getSelectedMessages().add(message);
	}
	
	/**
	 * Must be called before the options menu is created, because the menu setup and the focus
	 * callback use this controller.
	 */
	public void setFragmentHost(SharedMediaController fragmentHost) {
		this.fragmentHost = fragmentHost;
	}
}
