/*
 * Lets the user join or leave a virtual network, keeping the screen in step with the LiveData that
 * VirtualNetworkState supplies. onCreateView binds the views and observes that LiveData through
 * updateNetwork. onViewCreated adds the ID length check and the keyboard action, and starts a
 * lookup for an ID passed by the launching activity. Joins reach joinVirtualNetwork from the Done
 * item, the keyboard action or the intent confirmation dialog. Leaving goes through
 * leaveClickListener's dialog and then leaveVirtualNetwork2. Both paths write the result to the
 * profile service and to the LiveData, and use showJoinedState or showJoinForm to swap layouts.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.MutableLiveData;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.interfaces.ResultCallback;
import com.zalrebex.zangi.core.model.http.LeaveVirtualNetwork;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.VirtualNetwork;
import com.zalrebex.zangi.core.services.impl.ServiceErrorCode;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.VirtualNetworkState;
import com.zalrebex.zangi.screens.BaseZangiFragment;
import com.zalrebex.zangi.utils.AlertDialogHelper;

/**
 * Settings screen showing either the join form or the joined-network view. The choice follows
 * whether currentNetwork.getValue() is null. It also offers a join for an "id" extra on the launching
 * intent.
 */
public class VirtualNetworkFragment extends BaseZangiFragment {
    private LinearLayout joinedLayout;
    private View progressLayout;
    private TextView leaveLayout;
    private View underLine;
    private View underLineSecond;
    private TextView publicNetworkId;
    private TextView networkIdDescription;
    private EditText networkEditText;
    private TextView virtualNetworkTitle;
    private TextView virtualNetworkDescription;
    private TextView virtualNetworkLink;
    private MenuItem doneMenuItem;

    /**
     * Set only by handleIntentNetworkId and read by joinConfirmListener; an ID typed into
     * networkEditText goes straight to joinVirtualNetwork instead.
     */
    private String networkId;
    private MutableLiveData<VirtualNetwork> currentNetwork = VirtualNetworkState.INSTANCE.getCurrentNetwork();
    /**
     * Both bounds are exclusive, so an ID must have 6 to 10 characters: "12345" (5) is refused,
     * "123456" (6) is accepted, and 11 characters are refused.
     */
    private static final int LIMITATE_MIN = 5;
    private static final int LIMITATE_MAX = 11;

    private DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    /**
     * Joins the ID that came with the intent, not the text in the edit box.
     */
    private DialogInterface.OnClickListener joinConfirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            joinVirtualNetwork(networkId);
        }
    };


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.network_fragment_menu, menu);
        doneMenuItem = menu.findItem(R.id.done_button);
        // Starts disabled until the text watcher sees an ID of valid length. It is shown only
        // while no network is joined.
        doneMenuItem.setEnabled(false);

        if (currentNetwork.getValue() == null) {
            doneMenuItem.setVisible(true);
        } else {
            doneMenuItem.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.done_button) {
            // Disabled while the request runs. joinVirtualNetwork turns it back on only when no
            // response arrives: a null result, onError, or no connection.
            doneMenuItem.setEnabled(false);
            hideKeyboard2(networkEditText);
            joinVirtualNetwork(networkEditText.getText().toString());
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.virtual_network_fragment, container, false);

        // Without this, onCreateOptionsMenu would not run and doneMenuItem would stay null, which
        // the text watcher checks for.
        this.setHasOptionsMenu(true);

        progressLayout = view.findViewById(R.id.progress_layout);
        joinedLayout = (LinearLayout) view.findViewById(R.id.virtual_network_joined_layout);
        leaveLayout = (TextView) view.findViewById(R.id.leave_virtual_network_layout);
        underLine = view.findViewById(R.id.under_line);
        underLineSecond = view.findViewById(R.id.under_line1);
        virtualNetworkTitle = (TextView) view.findViewById(R.id.virtual_network_title);
        virtualNetworkDescription = (TextView) view.findViewById(R.id.virtual_network_description);
        publicNetworkId = (TextView) view.findViewById(R.id.public_network_id);
        networkIdDescription = (TextView) view.findViewById(R.id.network_id_description);
        networkEditText = (EditText) view.findViewById(R.id.network_edit_text);
        virtualNetworkLink = (TextView) view.findViewById(R.id.virtual_network_link);
        virtualNetworkLink.setMovementMethod(LinkMovementMethod.getInstance());
        // The link text comes from an HTML string resource; LinkMovementMethod makes its anchors
        // respond to taps.
        virtualNetworkLink.setText(Html.fromHtml(getString(R.string.virtual_network_learn_more_link)));

        // updateNetwork is also called directly below, so the layout matches currentNetwork.getValue() as
        // soon as the view exists.
        currentNetwork.observe(this, network -> updateNetwork(network));

        updateNetwork(currentNetwork.getValue());

        leaveLayout.setOnClickListener(leaveClickListener);
        return view;
    }

    /**
     * Picks the layout from the value passed in, which is either the observer's new value or the
     * LiveData's value read in onCreateView.
     */
    private void updateNetwork(VirtualNetwork virtualNetwork) {
        if (virtualNetwork != null) {
            showJoinedState();
            // Overrides the title that showJoinedState took from currentNetwork.getValue(), so the label
            // comes from the value passed in.
            virtualNetworkTitle.setText(virtualNetwork.getLabel());
        } else {
            showJoinForm();
            // Resets the description each time this path shows the form. leaveVirtualNetwork2 sets
            // its own description after clearing the LiveData, so its text replaces this one.
            virtualNetworkDescription.setText(R.string.virtual_network_text);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The ID extras are read from the hosting activity's intent, so nothing is set up without
        // an activity.
        if (getActivity() == null) {
            return;
        }

        Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null) {
            handleIntentNetworkId(extras);
        }

        networkEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text can change before the menu is created, and then there is no item to enable
                // yet.
                if (doneMenuItem == null) {
                    return;
                }
                // Applies the same 6-to-10 length rule as handleEditorAction. This only enables or
                // disables Done and never joins by itself.
                if (networkEditText.getText().toString().length() > LIMITATE_MIN && networkEditText.getText().toString().length() < LIMITATE_MAX) {
                    doneMenuItem.setEnabled(true);
                } else {
                    doneMenuItem.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        networkEditText.setOnEditorActionListener((v, actionId, event) -> handleEditorAction(v, actionId, event));
    }

    /**
     * Acts on an Enter key event or the IME Done action. An ID of valid length joins at once; any
     * other length shows a dialog describing the ID. Returning false leaves the event unconsumed,
     * so default editor handling still runs.
     */
    private boolean handleEditorAction(TextView v, int actionId, KeyEvent event) {
        if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
            if (networkEditText.getText().toString().length() > LIMITATE_MIN && networkEditText.getText().toString().length() < LIMITATE_MAX) {
                hideKeyboard2(networkEditText);
                joinVirtualNetwork(networkEditText.getText().toString());
            } else {
                AlertDialogHelper.showOkDialog(getContext(), R.string.network_error_alert_title, R.string.description_public_network_id, true);
            }
        }
        return false;
    }

    private void handleIntentNetworkId(Bundle extras) {
        // A missing or empty "id" extra skips the lookup, so no progress or dialog appears.
        networkId = extras.getString("id");
        if (!TextUtils.isEmpty(networkId)) {
            progressLayout.setVisibility(View.VISIBLE);
            getContactsStore().requestGetVirtualNetwork(networkId, new ResultCallback() {
                @Override
                public Object onResult(ServiceResult<?> result) {
                    // A null result is treated as no connection, and an ok result with no body as
                    // an unknown network.
                    if (result != null) {
                        progressLayout.setVisibility(View.GONE);
                        if (result.isOk()) {
                            VirtualNetwork body = (VirtualNetwork) result.getBody();
                            Context context = getContext();
                            // A null context means the fragment has been detached while the
                            // request ran, so no dialog is shown.
                            if (context == null) {
                                return null;
                            }
                            if (body != null) {
                                // Confirming calls joinConfirmListener, which joins networkId with
                                // the same flow as a typed ID.
                                AlertDialogHelper.showMessageTwoButtonDialog(context,
                                        R.string.join_networ,
                                        String.format(context.getResources().getString(R.string.settings_virtual_network_confirmation_text), body.getLabel()),
                                        R.string.confirm,
                                        R.string.cancel,
                                        joinConfirmListener,
                                        dismissListener,
                                        true);
                            } else {
                                AlertDialogHelper.showOkDialog(context, R.string.virtual_network_error_title, R.string.virtual_network_error, true);
                            }
                        } else {
                            AlertDialogHelper.showOkDialog(getContext(), R.string.virtual_network_error_title, R.string.virtual_network_error, true);
                        }
                    } else {
                        progressLayout.setVisibility(View.GONE);
                        AlertDialogHelper.showZangiMessageDialog(getContext(), R.string.not_connected, true);
                    }
                    return null;
                }

                @Override
                public Object onError() {
                    progressLayout.setVisibility(View.GONE);
                    return null;
                }
            });
        }
    }

    private void showJoinedState() {
        joinedLayout.setVisibility(View.VISIBLE);
        leaveLayout.setVisibility(View.VISIBLE);
        underLine.setVisibility(View.VISIBLE);
        underLineSecond.setVisibility(View.VISIBLE);
        // Takes the label from the LiveData, not from any argument; updateNetwork sets it again
        // from its own parameter.
        String label = currentNetwork.getValue() != null ? currentNetwork.getValue().getLabel() : "";
        virtualNetworkTitle.setText(label);
        virtualNetworkDescription.setVisibility(View.GONE);
        virtualNetworkLink.setVisibility(View.GONE);
        publicNetworkId.setVisibility(View.GONE);
        networkIdDescription.setVisibility(View.GONE);
        networkEditText.setVisibility(View.GONE);
    }

    private void showJoinForm() {
        joinedLayout.setVisibility(View.GONE);
        leaveLayout.setVisibility(View.GONE);
        underLine.setVisibility(View.GONE);
        underLineSecond.setVisibility(View.GONE);
        virtualNetworkDescription.setVisibility(View.VISIBLE);
        virtualNetworkLink.setVisibility(View.VISIBLE);
        publicNetworkId.setVisibility(View.VISIBLE);
        networkIdDescription.setVisibility(View.VISIBLE);
        networkEditText.setVisibility(View.VISIBLE);
    }

    private void joinVirtualNetwork(String networkId) {
        // Progress is shown before the connectivity check, so the offline branch at the end has to
        // hide it again.
        progressLayout.setVisibility(View.VISIBLE);

        if (NotificationHelper.getInstance().getConnectivity().isConnected()) {
            getContactsStore().requestJoinVirtualNetwork(networkId, new ResultCallback() {
                @Override
                public Object onResult(ServiceResult<?> result) {
                    progressLayout.setVisibility(View.GONE);
                    if (result != null) {
                        if (result.isOk()) {
                            // The body may be null. setValue also reaches the observer registered
                            // in onCreateView while the fragment is active, which runs
                            // updateNetwork with the same value.
                            currentNetwork.setValue((VirtualNetwork) result.getBody());
                            // An ok result without a body is handled as a failure, and its message
                            // is read as an error code.
                            if (currentNetwork.getValue() != null) {
                                ZangiEngine.getInstance().getProfileService().saveVirtualNetwork(currentNetwork.getValue());
                                ZangiEngine.getInstance().getProfileService().saveNetworkCallName(currentNetwork.getValue().getNetworkId(), currentNetwork.getValue().getCallName());

                                // Formats the label into the success text through the application
                                // context, since getContext() may be null when the callback
                                // arrives.
                                String successMessage = String.format(MainApplication.Companion.getMainContext()
                                        .getResources()
                                        .getString(R.string.settings_referral_success_alert_text), currentNetwork.getValue().getLabel());
                                showCustomToastText(getContext(), successMessage);
                                showJoinedState();
                                doneMenuItem.setVisible(false);
                            } else {
                                String message = result.getMessage();
                                if (!TextUtils.isEmpty(message)) {
                                    Logger.info("joinVirtualNetwork", " " + message);
                                    ServiceErrorCode errorCode;
                                    // The message is expected to be the name of a
                                    // ServiceErrorCode; any other text maps to UNKNOWN. For
                                    // example, "NETWORK_BLOCKED" shows the network error dialog,
                                    // while "abc" becomes UNKNOWN and shows the unable-to-join
                                    // dialog. Codes not listed hit default and show nothing.
                                    try {
                                        errorCode = ServiceErrorCode.valueOf(message);
                                    } catch (IllegalArgumentException e) {
                                        errorCode = ServiceErrorCode.valueOf("UNKNOWN");
                                    }
                                    switch (errorCode) {
                                        case INVALID_NETWORK:
                                        case NETWORK_BLOCKED:
                                            AlertDialogHelper.showOkDialog(getContext(), R.string.network_error_alert_title, R.string.network_error_alert_text, true);
                                            break;
                                        case SERVER_ERROR:
                                        case BILLING_SERVICE_ERROR:
                                        case VALIDATION_ERROR:
                                        case INVALID_USER:
                                        case NOT_JOINED:
                                        case UNKNOWN:
                                            AlertDialogHelper.showOkDialog(getContext(), R.string.network_unable_join_alert_title, R.string.network_unable_join_alert_text, true);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            // Cleared after every ok result, whether or not a network came back.
                            networkEditText.setText("", TextView.BufferType.EDITABLE);
                        }
                    } else {
                        // A null result is treated as no connection, and Done is enabled again so
                        // the user can retry.
                        progressLayout.setVisibility(View.GONE);
                        doneMenuItem.setEnabled(true);
                        AlertDialogHelper.showZangiMessageDialog(getContext(), R.string.not_connected, true);
                    }
                    return null;
                }

                @Override
                public Object onError() {
                    progressLayout.setVisibility(View.GONE);
                    doneMenuItem.setEnabled(true);
                    AlertDialogHelper.showOkDialog(getContext(), R.string.network_unable_join_alert_title, R.string.network_unable_join_alert_text, true);
                    return null;
                }
            });
        } else {
            progressLayout.setVisibility(View.GONE);
            doneMenuItem.setEnabled(true);
            AlertDialogHelper.showZangiMessageDialog(getContext(), R.string.not_connected, true);
        }
    }

    private View.OnClickListener leaveClickListener = new View.OnClickListener() {
        // Runs from the dialog's confirm button; v is the leave view that was tapped, which
        // leaveVirtualNetwork2 hides on success.
        private void leaveConfirmed(View v, DialogInterface dialog, int which) {
            leaveVirtualNetwork2(v);
        }

        @Override
        public void onClick(View v) {
            if (getContext() == null) {
                return;
            }
            // An empty label is used when no network is set, so String.format still has an
            // argument to fill in.
            String label = currentNetwork.getValue() != null ? currentNetwork.getValue().getLabel() : "";
            AlertDialogHelper.showMessageTwoButtonDialog(getContext(),
                    R.string.leave_network,
                    String.format(getContext().getString(R.string.leave_network_description), label),
                    R.string.confirm,
                    R.string.cancel,
                    (dialog, which) -> leaveConfirmed(v, dialog, which),
                    (dialog, which) -> {/*NOP*/},
                    false);
        }
    };

    private void leaveVirtualNetwork2(View view) {
        if (NotificationHelper.getInstance().getConnectivity().isConnected()) {
            // Returns without feedback when there is nothing to leave, before any progress is
            // shown.
            if (currentNetwork.getValue() == null || currentNetwork.getValue().getNetworkId() == 0) {
                return;
            }

            progressLayout.setVisibility(View.VISIBLE);
            getContactsStore().leaveVirtualNetwork(currentNetwork.getValue().getNetworkId(), new ResultCallback() {
                @Override
                public Object onResult(ServiceResult<?> result) {
                    progressLayout.setVisibility(View.GONE);
                    // Default description shown after a successful leave; failure messages below
                    // may replace it.
                    int description = R.string.virtual_network_text;
                    if (result != null && result.isOk()) {
                        LeaveVirtualNetwork body = null;
                        // An ok result without a body still counts as a leave when the message is
                        // "LEAVED"; a body that arrives is used as it is.
                        if (result.getBody() == null) {
                            if ("LEAVED".equals(result.getMessage())) {
                                body = new LeaveVirtualNetwork();
                                body.setLeave(true);
                            }
                        } else {
                            body = (LeaveVirtualNetwork) result.getBody();
                        }
                        // Local state is cleared only when the leave flag is true. An ok result
                        // without it changes nothing and shows no message.
                        if (body != null && body.getLeave() != null && body.getLeave()) {
                            ZangiEngine.getInstance().getProfileService().clearVirtualNetwork();
                            // Clearing the LiveData also reaches the observer, so
                            // updateNetwork(null) runs before the lines below set the menu, the
                            // layout and the description.
                            VirtualNetworkState.INSTANCE.getCurrentNetwork().setValue(null);
                            doneMenuItem.setVisible(true);
                            showJoinForm();
                            // Hides the tapped leave view directly; showJoinForm has already
                            // hidden leaveLayout.
                            view.setVisibility(View.GONE);
                            virtualNetworkDescription.setText(description);
                            showInfoMessage(R.string.settings_referral_success_alert_title);
                        }
                    } else if (result != null && !result.isOk() && result.getMessage() != null) {
                        // A failed result with a message clears the local network just as a
                        // success does; only the description differs. For example, "NOT_JOINED"
                        // shows virtual_network_error_title, and any message not listed keeps
                        // virtual_network_text.
                        switch (result.getMessage()) {
                            case "BILLING_SERVICE_ERROR":
                            case "SERVER_ERROR":
                            case "VALIDATION_ERROR":
                            case "INVALID_USER":
                                description = R.string.network_unable_join_alert_title;
                                break;
                            case "INVALID_NETWORK":
                            case "NOT_JOINED":
                                description = R.string.virtual_network_error_title;
                                break;
                            default:
                                break;
                        }
                        ZangiEngine.getInstance().getProfileService().clearVirtualNetwork();
                        VirtualNetworkState.INSTANCE.getCurrentNetwork().setValue(null);
                        doneMenuItem.setVisible(true);
                        showJoinForm();
                        view.setVisibility(View.GONE);
                        virtualNetworkDescription.setText(description);
                    } else {
                        // A null result, or a failure without a message, keeps the joined state
                        // and only shows an error dialog.
                        AlertDialogHelper.showOkDialog(getContext(), R.string.virtual_network_error_title, R.string.virtual_network_error, true);
                    }
                    return null;
                }

                @Override
                public Object onError() {
                    progressLayout.setVisibility(View.GONE);
                    AlertDialogHelper.showOkDialog(getContext(), R.string.virtual_network_error_title, R.string.virtual_network_error, true);
                    return null;
                }
            });
        } else {
            // The progress view was never shown in this branch, so hiding it only makes sure it
            // stays hidden.
            progressLayout.setVisibility(View.GONE);
            showInfoMessage(R.string.settings_referral_nointernet_alert_text);
        }
    }
}
