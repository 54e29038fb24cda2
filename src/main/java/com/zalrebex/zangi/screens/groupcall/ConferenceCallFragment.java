/*
 * Builds the group call screen in code, binds it to a GroupCallPresenter and then serves as that
 * presenter's view. onCreateView wires the parts in a fixed order: the presenter gets a weak
 * reference back to this fragment, is initialised with the cell size, supplies the grid adapter
 * and is handed to the host activity. Button taps go straight to presenter methods. The presenter
 * calls back through the ConferenceCallView methods, which return early or do nothing once the
 * view is gone. The host activity is held weakly and is reached only while it still exists.
 */
package com.zalrebex.zangi.screens.groupcall;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.managers.ConferenceManager;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.screens.BaseZangiFragment;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.phone.callback.UiEventListener;

import java.lang.ref.WeakReference;

/**
 * The group call screen. It builds the ConferenceCallFragmentView, hands it to the
 * GroupCallPresenter, registers the presenter with the host activity for the conference's events
 * and forwards the buttons to the presenter.
 */
public class ConferenceCallFragment extends BaseZangiFragment implements GroupCallPresenter.ConferenceCallView, UiEventListener {

    /**
     * The activity hosting the call screen; told when the group call is over.
     */
    public interface ConferenceCallListener {
        void hangupConferenceCall();
    }

    /**
     * Weak so the fragment does not keep a finished activity alive. Set it before onCreateView, or
     * the presenter is never registered with the activity.
     */
    private WeakReference<CallingFragmentActivity> hostActivity;
    /**
     * Assigned in onCreateView; onViewCreated and every click handler rely on it being set there.
     */
    private GroupCallPresenter presenter;

    public ConferenceCallFragment() {
        setCurrentScreen(ScreenType.GROUP_CALL);
    }

    public void setHostActivity(WeakReference<CallingFragmentActivity> hostActivity) {
        this.hostActivity = hostActivity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ConferenceCallFragmentView root = new ConferenceCallFragmentView(getActivity());
        // Scoped to this fragment, so while the fragment's ViewModel store lives a rebuilt view
        // gets the same presenter back instead of a new one.
        presenter = new ViewModelProvider(this).get(GroupCallPresenter.class);
        // Weak, because the presenter can outlive the fragment's view and must not hold on to it.
        presenter.setViewRef(new WeakReference<>(this));
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The cell size is half the screen width by a third of its height; a 1080 by 2340 pixel
        // screen gives 540 by 780.
        presenter.init(getActivity(), metrics.widthPixels / 2, metrics.heightPixels / 3);
        // The grid gets its adapter here but its layout manager only later, when onViewCreated
        // calls updateMembersCount.
        root.getInCallRecyclerView().setAdapter(presenter.getInCallAdapter());
        if (hostActivity != null && hostActivity.get() != null) {
            hostActivity.get().setConferenceCallService(presenter);
        }

        ConferenceCallFragmentView.CallControllerTab controls = root.getCallControllerTab();
        controls.getMuteButton().setOnClickListener(v -> {
            // The new state travels as a string. When the button currently shows unmuted, "1" is
            // sent, and changeMuteButton turns "1" into muted.
            String mute = controls.isMuted() ? "0" : "1";
            // The presenter hears the new state before the button label is switched.
            presenter.onMemberLeft(mute);
            controls.changeMuteButton(mute);
        });
        controls.getSpeakerButton().setOnClickListener(v -> presenter.onVideoToggled());
        controls.getAddMemberButton().setOnClickListener(v -> presenter.onCallMuted());
        controls.getMembersButton().setOnClickListener(v -> presenter.onSpeakerToggled());
        controls.getMinimizeButton().setOnClickListener(v -> presenter.onHoldToggled());
        controls.getHangupButton().setOnClickListener(v -> presenter.onCallEnded());
        // A tap on the members list's subtitle hides the list with host-change mode off.
        root.getMembersView().getTvSubTitle().setOnClickListener(v -> setHorizontalListVisibility(View.GONE, false));
        root.getMembersView().getMuteAllButton().setOnClickListener(v -> presenter.onConferenceReady());

        Bundle args = getArguments();
        // -1 means no error, whether the arguments or the key are absent.
        int errorType = args != null ? args.getInt("error_type", -1) : -1;
        // The failure title is shown only when an error was passed and no call session is still
        // active; otherwise the call is shown as in progress.
        if (errorType != -1 && CallSession.findActiveSession() == null) {
            root.getCallInfoTab().getTitleView().setText(R.string.call_failed);
        } else {
            root.getCallInfoTab().getTitleView().setText(R.string.group_call_in_progress);
        }
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView.Adapter<?> adapter = presenter.getInCallAdapter();
        // The column count follows the members the adapter already holds. With no adapter it is
        // built as for zero members, which gives one column.
        updateMembersCount(adapter != null ? adapter.getItemCount() : 0);
    }

    @Override
    public ConferenceCallFragmentView getView() {
        // Narrows the root to the type built in onCreateView; it is null before that and after the
        // view is destroyed.
        return (ConferenceCallFragmentView) super.getView();
    }

    @Override
    public void showMessage(int resId) {
        Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * One member fills the grid, two are stacked, more share two columns.
     */
    @Override
    public RecyclerView.LayoutManager updateMembersCount(int count) {
        ConferenceCallFragmentView root = getView();
        if (root == null) {
            // Null when there is no view yet, so callers must allow for it.
            return null;
        }
        // Three or more members give two columns; two or fewer give one. Every call installs a
        // fresh layout manager.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), count > 2 ? 2 : 1);
        root.getInCallRecyclerView().setLayoutManager(layoutManager);
        return layoutManager;
    }

    @Override
    public void refreshView() {
        ConferenceCallFragmentView root = getView();
        if (root != null) {
            // Closes the keyboard opened by the contact picker's search field.
            hideKeyboard(root.getContactScreen().getSearchView());
        }
    }

    @Override
    public void hangupConferenceCall() {
        // The end of the call is passed on only while the activity is still alive; otherwise
        // nothing happens.
        if (hostActivity != null && hostActivity.get() != null) {
            hostActivity.get().hangupConferenceCall();
        }
    }

    @Override
    public void showContactsList() {
        // Goes to the same presenter method as the add-member button.
        presenter.onCallMuted();
    }

    @Override
    public void setScreenVisible(boolean visible) {
        ConferenceCallFragmentView root = getView();
        if (root != null) {
            // INVISIBLE rather than GONE, so the hidden screen keeps its place in the layout.
            root.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Shows or hides the members list; hostChange opens it to pick the new host before leaving.
     */
    @Override
    public void setHorizontalListVisibility(int visibility, boolean hostChange) {
        ConferenceCallFragmentView root = getView();
        if (root == null) {
            return;
        }
        ConferenceCallFragmentView.MembersView membersView = root.getMembersView();
        membersView.setHostChanged(hostChange);
        // Mute all is offered only when this side started the conference and the list is not open
        // for picking a new host.
        membersView.getMuteAllButton().setVisibility(ConferenceManager.isInitiateByMy() && !hostChange ? View.VISIBLE : View.GONE);
        // The members adapter is attached again each time the list is shown or hidden.
        membersView.getMembersRecycler().setAdapter(presenter.getMembersAdapter());
        membersView.setVisibility(visibility);
    }

    @Override
    public void onUiEvent(ZangiUIEventArgs args) {
        // Events that arrive after the fragment has left its activity or lost its view are
        // dropped.
        if (!isAdded() || getView() == null) {
            return;
        }
        switch (args.getUiType()) {
            case TERMINATED:
            case TERMWAIT:
                // Both end states set the same "call ended" title; every other event leaves the
                // title as it is.
                getView().getCallInfoTab().getTitleView().setText(R.string.call_end);
                break;
            default:
                break;
        }
    }
}
