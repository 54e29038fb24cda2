/*
 * Shows the media messages shared in the conversations whose jids arrive in the activity intent,
 * as a four-column grid where items can be opened or selected. onCreateView builds the views and
 * adapter, asks for permissions and starts a LoadMessagesTask. That task queries storage for each
 * jid off the main thread, drops voice messages and gives the list to the adapter on the UI
 * thread; onPostExecute then hides the progress bar and shows the empty view when the adapter has
 * no items. Taps open a file or the gallery browser, or toggle selection once SharedMediaActivity
 * reports selected items; every toggle pushes the adapter's selected list to that activity. A
 * file-download notification and typing in the search field both reload through startLoad.
 */
package com.zalrebex.zangi.screens.shared.media;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.core.enums.ContentFilter;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.MessageType;
import com.zalrebex.zangi.core.model.sms.UserStatus;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.ConversationsCache;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.FileUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.utils.PermissionHelper;
import com.zalrebex.zangi.mediabrowser.ApplicationGalleryBrowser;
import com.zalrebex.zangi.screens.BaseZangiFragment;
import com.zalrebex.zangi.screens.shared.media.adapter.MediaThumbnailAdapter;
import com.zalrebex.zangi.interfaces.ItemClickListener;
import com.zalrebex.zangi.interfaces.MediaSelectionHost;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

public class SharedMediaFragment extends BaseZangiFragment implements MediaSelectionHost {
	private LoadMessagesTask loadTask;
	private MediaThumbnailAdapter adapter;
	private final String TAG = SharedMediaFragment.class.getCanonicalName();
	private LinearLayout noMediaLayout;
	private String[] jidList;
	private ProgressBar progressBar;
	private ContentFilter mediaType;
	private boolean dataReady = true;
	private boolean dataLoaded = false;

	public SharedMediaFragment() {
		onPhoneNumberSelected(TAG);
		this.setCurrentScreen(ScreenType.SHARED_MEDIA_FRAGMENT);
	}
	/**
	 * loadTask keeps only the newest task. Starting a new one cancels the previous one, so
	 * onDestroy only needs to cancel the newest.
	 */
	private void startLoad(ContentFilter mediaType, String[] jidList, String guidList){
		// The cancelled task's results never reach the adapter, because doInBackground and its UI
		// runnable both check isCancelled before delivering.
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		loadTask = new LoadMessagesTask(mediaType, jidList, guidList);
		// THREAD_POOL_EXECUTOR lets tasks run in parallel rather than one after another, so a new
		// load does not wait behind a cancelled one that is still querying storage.
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// -1 is Activity.RESULT_OK, and 123 is the request code onItemClick uses when it starts
		// ApplicationGalleryBrowser.
		if (resultCode == -1){
			if (requestCode == 123){
				if (data != null) {
					ArrayList<String> msgIds = data.getStringArrayListExtra("result");
					adapter.applyGalleryResult(msgIds);
					// When the gallery reports IS_LAST_MESSAGE, the progress bar is hidden and the
					// empty-media layout is shown.
					boolean is_last = data.getBooleanExtra("IS_LAST_MESSAGE", false);
					if (is_last) {
						progressBar.setVisibility(View.GONE);
						noMediaLayout.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}
	/**
	 * Permission callback. On success it marks data as ready and reloads, but only if no earlier
	 * task has already handed results to the adapter (dataLoaded). On failure nothing changes.
	 */
	private void onLoadRequested(ArrayList<android.util.Pair<String, Boolean>> result, boolean successfully ) {
		if (successfully) {
			dataReady = true;
			if (dataLoaded == false) {
				startLoad(mediaType, jidList, null);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.shared_media_fragment, container, false);
		RecyclerView recycler = (RecyclerView) root.findViewById(R.id.items_tumbnails_recycle);
		progressBar = (ProgressBar) root.findViewById(R.id.progressBarSharedMedia);
		// The return value becomes dataReady, which doInBackground checks before delivering. When
		// it is false, the first load's results are kept from the adapter, and onLoadRequested
		// reloads once the callback reports success.
		dataReady = PermissionHelper.requestPermissions(getActivity(),
				1007, true,
				(result, successfully) -> onLoadRequested(result, successfully));
		if (Build.VERSION.SDK_INT >= 21) {
			recycler.setNestedScrollingEnabled(true);
		}
		noMediaLayout = (LinearLayout) root.findViewById(R.id.no_media_layout);
		// Every jid in this array is queried in doInBackground, and the results are merged into
		// one list.
		jidList = getActivity().getIntent().getStringArrayExtra(AppConstants.userPhoneNumberForMediaKey);
		// mediaType is MEDIA here, so updateOptionsMenu turns the options menu off and
		// onCreateOptionsMenu, with its search view, is not used for this screen.
		updateOptionsMenu(mediaType = ContentFilter.MEDIA);

		adapter = new MediaThumbnailAdapter(MainApplication.Companion.getMainContext(), new ItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				SharedMediaFragment.this.onItemClick(position);
			}

			@Override
			public void onItemLongClick(View view, int position) {
				SharedMediaFragment.this.onItemLongClick(position);
			}
		});

		// The adapter holds the activity only through a WeakReference, so the adapter alone does
		// not keep the activity alive.
		adapter.activityRef = new WeakReference<>(getActivity());

		recycler.setLayoutManager(new GridLayoutManager(getContext(), 4));
		recycler.setAdapter(adapter);
		// Starts once the adapter is assigned, so doInBackground has an adapter to deliver to.
		startLoad(mediaType, jidList, null);
		return root;
	}

	/**
	 * Only FILE enables the options menu that carries the search view. Any other type, or null,
	 * disables it.
	 */
	private void updateOptionsMenu(ContentFilter type){
		if (null != type) {
			switch (type) {
				case FILE:
					setHasOptionsMenu(true);
					break;
				default:
					setHasOptionsMenu(false);
			}
		} else {
			setHasOptionsMenu(false);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Paired with removeObserver(this) in onDestroy. Each completed file download triggers
		// refresh, which reloads the list and clears the selection.
		NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationId.FILE_DOWNLOAD_COMPLETE, (v) -> onFileDownloadComplete(v) );
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebinds every cell on each resume, so cells redraw from the adapter's current state
		// after the user returns from another screen.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroy() {
		// Unregistering first stops download notifications from calling refresh on a fragment that
		// is being destroyed.
		NotificationCenter.INSTANCE.removeObserver(this);
		super.onDestroy();
		try {
			loadTask.cancel(true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		Logger.debug(TAG, "onDestroy");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.shared_media_menu, menu);
		SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
		// Integer.MAX_VALUE lets the expanded search view take the whole toolbar width.
		searchView.setMaxWidth(Integer.MAX_VALUE);
		SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
		LinearLayout searchedit_frame = (LinearLayout)searchView.findViewById(R.id.search_edit_frame);
		// Removes the left and right margins and padding around the text field, so the query text
		// lines up with the toolbar edge.
		if (null != searchedit_frame) {
			LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) searchedit_frame.getLayoutParams();
			param.setMargins(0, param.topMargin, 0, param.bottomMargin);
			searchAutoComplete.setLayoutParams(param);
		}
		searchAutoComplete.setPadding(0, searchAutoComplete.getPaddingTop(), 0, searchAutoComplete.getPaddingBottom());
		searchAutoComplete.setTextColor(getResources().getColor(R.color.color_white));
		searchAutoComplete.setHintTextColor(getResources().getColor(R.color.search_view_text_color));
		searchAutoComplete.setHint(R.string.search);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String newText) {
				// Each keystroke restarts the load with the query as the third argument, which
				// LoadMessagesTask passes to getSharedMessages as conversationJid. startLoad
				// cancels the previous query's task.
				startLoad(mediaType, jidList, newText);
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				// Returning false leaves the submit action to SearchView's default handling.
				return false;
			}
		});
		if (null != searchManager) {
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Returns Unit because the NotificationCenter observer is a Kotlin function type.
	 */
	private Unit onFileDownloadComplete(Object info) {
		refresh();
		return Unit.INSTANCE;
	}

	public void onItemClick(int position) {
		ZangiMessage message = adapter.getItem(position);
		// While the activity's selection count is zero, a tap opens the item. Once anything is
		// selected, taps toggle selection instead.
		if (((SharedMediaActivity)getActivity()).selectedItemsCount == 0) {
			Conversation conversation = ConversationsCache.INSTANCE.getConversationByJid(message.getChat());
			// A tap does nothing in a sensitive channel whose current user status equals
			// NO_MEMBER; the status is compared by ordinal.
			if (conversation.isSensitiveChannel() && conversation.getZangiGroup() != null && conversation.getZangiGroup().getChannel().getUserStatus().intValue() == UserStatus.NO_MEMBER.ordinal()){
				return;
			}
			switch (message.getMessageType()) {
				case voice:
				case file:
					// Incoming files go through openReceivedFile with the full file info. Outgoing
					// files are opened by path and file type only. Other message types fall
					// through the switch and do nothing.
					if (message.isIncoming()) {
						FileUtils.openReceivedFile(message.getFilePath(), message.getZangiFileInfo(), getActivity());
					} else {
						FileUtils.openFile(message.getFilePath(), message.getZangiFileInfo().getFileType(), getActivity());
					}
					break;
				case video:
				case image:
					String messageJid = message.getChat();
					long parentId = message.getParentId();
					// A positive parentId makes the gallery open on the parent message's chat
					// instead of this message's chat.
					if (parentId > 0) {
						ZangiMessage parentMsg = getServiceHandler().getMessageById(parentId);
						if (parentMsg != null) {
							messageJid = parentMsg.getChat();
						}
					}
					String messageId = message.getMsgId();
					Intent intent = new Intent(getActivity(), ApplicationGalleryBrowser.class);
					intent.putExtra("message_jid", messageJid);
					intent.putExtra("message_id", messageId);
					intent.putExtra("reverse_order", true);
					// The result comes back to onActivityResult under the same request code, 123.
					startActivityForResult(intent, 123);
					break;
			}
		} else {
			toggleSelection(position, message);
		}
	}

	/**
	 * A long press always toggles selection, which is how the first item gets selected and the
	 * screen enters selection mode.
	 */
	public void onItemLongClick(int position) {
		ZangiMessage message = adapter.getItem(position);
		toggleSelection(position, message);
	}

	private void toggleSelection(int position, ZangiMessage message) {
	  // contains and remove rely on ZangiMessage equality.
	  if (adapter.getSelectedMessages().contains(message)) {
		  removeSelected(message);
	  } else {
		  addSelected(message);
	  }
	  // Redraws only the toggled cell, so its selection background updates, and then reports the
	  // current selection to the activity.
	  adapter.notifyItemChanged(position);
	  ((SharedMediaActivity)getActivity()).setMediaMessageList(adapter.getSelectedMessages());
	}

	/**
	 * Loads shared messages for all jids off the main thread and sets them on the adapter on
	 * the UI thread. onPostExecute then settles the progress and empty views.
	 */
	public class LoadMessagesTask extends AsyncTask<Void, Void, List<ZangiMessage>> {
		private final ContentFilter mediaType;
	  private final String[] jids;
		/**
		 * Receives startLoad's third argument: null for a full load, or the search text from
		 * onQueryTextChange.
		 */
		private final String conversationJid;

		LoadMessagesTask(ContentFilter mediaType, String[] jids,String conversationJid){
			this.mediaType = mediaType;
			this.jids = jids;
			this.conversationJid = conversationJid;
		}

		@Override
		protected List<ZangiMessage> doInBackground(Void... params) {
			List<ZangiMessage> sharedList = new ArrayList<>();
			for (String jid : jids) {
				if (jid.toLowerCase().startsWith("gid")) {

				} else {

				}
				// One storage query per jid. Results are appended in jid order and are not
				// de-duplicated.
				List<ZangiMessage> tempList = NotificationHelper.getInstance().getStorageService().getSharedMessages(jid, conversationJid, mediaType);
				sharedList.addAll(tempList);

			}
			// Calls getZangiFileInfo on every message here, on the background thread, before the
			// list goes to the UI.
			for (ZangiMessage msg : sharedList) {
				msg.getZangiFileInfo();
			}
			// A cancelled task returns before delivery. AsyncTask then calls onCancelled instead
			// of onPostExecute.
			if (isCancelled()) {
				return null;
			}
			final String message = "set Data " + sharedList.size();
			// Without an adapter or with dataReady false, the list is returned but not shown, and
			// dataLoaded stays false so onLoadRequested can load again.
			if (adapter != null && true == dataReady){
				dataLoaded = true;
				// For example, five messages of which two are voice give the adapter three items,
				// while the returned sharedList still holds five.
				final List<ZangiMessage> filteredMessages = filterVoiceMessages(sharedList);
				// setMessages and the notify call both run on the UI thread.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Checked again because the task can be cancelled between posting this
						// runnable and the runnable running.
						if (isCancelled()) {
							return;
						}
						adapter.setMessages(filteredMessages);
						adapter.notifyDataSetChanged();
					}
				});
			}
			return sharedList;
		}

		/**
		 * Keeps the original order and drops only messages whose type is voice.
		 */
		private List<ZangiMessage> filterVoiceMessages(List<ZangiMessage> sharedList) {
			int size = sharedList.size();
			ZangiMessage[] tempSharedList = new ZangiMessage[size];
			sharedList.toArray(tempSharedList);
			List<ZangiMessage> resList = new ArrayList<>();
			for (int i = 0; i < size; i++) {
				ZangiMessage tempMsg = tempSharedList[i];
				if (tempMsg.getMessageType() == MessageType.voice) {
					continue;
				}
				resList.add(tempMsg);
			}
			return resList;
		}

		@Override
		protected void onPostExecute(List<ZangiMessage> sharedList) {
			super.onPostExecute(sharedList);
			if (isCancelled()) {
				return;
			}
			// The runnable from doInBackground was queued on the main thread before this result,
			// so getItemCount already counts the new list and decides between the grid and the
			// empty layout.
			noMediaLayout.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			if(adapter.getItemCount() > 0){
				adapter.notifyDataSetChanged();
			}else {
				noMediaLayout.setVisibility(View.VISIBLE);
			}

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	@Override
	public void refresh(){
		startLoad(mediaType, jidList, null);
		adapter.setSelectedMessages(new ArrayList<ZangiMessage>());
	}


	public void addSelected(ZangiMessage model) {
		// Changes the adapter's selected list in place. Callers then notify the adapter and the
		// activity, as toggleSelection does.
		adapter.getSelectedMessages().add(model);
	}

	public void removeSelected(ZangiMessage model) {
		adapter.getSelectedMessages().remove(model);
	}

	@Override
	public void clearSelection() {
		// The old list is kept so its messages can be found again. An empty list is installed
		// first, so each rebound cell gets the normal background. Each previously selected message
		// is then located by msgId and redrawn.
		List<ZangiMessage> tempMessageList = adapter.getSelectedMessages();
		adapter.setSelectedMessages(new ArrayList<ZangiMessage>());
		for (int i = 0; i < tempMessageList.size(); i++) {
			int tempPos = adapter.indexOfMessage(tempMessageList.get(i).getMsgId());

			adapter.notifyItemChanged(tempPos);
		}
	}
}
