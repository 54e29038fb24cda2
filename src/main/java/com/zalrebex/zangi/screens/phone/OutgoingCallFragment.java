/*
 * Drives the outgoing-call screen, which shows the callee, the call progress text, a hang-up
 * button and one button that cycles the audio route. Call signalling arrives through onUiEvent
 * into processUIEvent, which updates the status text, disables the buttons when the call ends, or
 * opens one of the no-credit dialogs. Audio-route callbacks and the speaker button share the flags
 * bluetoothOn and headsetOn, which decide the route icon and label. Listeners are registered in
 * onAttach and removed in onDetach. onAttach reads the initial route flags before onCreateView
 * uses them, and onResume re-reads the current CallSession through refreshCallState.
 */
package com.zalrebex.zangi.screens.phone;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.BuyCreditActivity;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.calls.CallHelper;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.media.audio.AudioControl;
import com.zalrebex.zangi.core.media.audio.CallAudioCallbacks;
import com.zalrebex.zangi.core.media.audio.MediaStateListener;
import com.zalrebex.zangi.core.services.impl.ContactsSyncService;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.signal.CallSessionBase;
import com.zalrebex.zangi.core.signal.ZangiAVSessionUI;
import com.zalrebex.zangi.core.utils.AppUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.VirtualNetworkState;
import com.zalrebex.zangi.managers.InvitationSender;
import com.zalrebex.zangi.screens.BaseCallFragment;
import com.zalrebex.zangi.screens.BaseZangiFragment;
import com.zalrebex.zangi.screens.phone.callback.UiEventListener;
import com.zalrebex.zangi.utils.AlertDialogHelper;
import com.zalrebex.zangi.utils.UiUtils;

public class OutgoingCallFragment extends BaseCallFragment implements UiEventListener, AudioControl,
		CallAudioCallbacks,MediaStateListener {

	/**
	 * Latest UI session; processUIEvent replaces it only with a non-null session, and the
	 * no-credit and invite paths read its call info and remote user.
	 */
	private ZangiAVSessionUI avSession;
	private ImageView hangupButton;
	private TextView displayNameView;
	private TextView dialNumberView;
	private ImageView avatarView;
	private CallTimer callTimer;
	private boolean videoEnabled;
	private TextView speakerLabel;
	private ImageView speakerButton;
	protected static final String TAG = OutgoingCallFragment.class.getCanonicalName();
	/**
	 * Whether the remote side is ringing, set by a RINGING event or by the session's ring state in
	 * onCreate; it selects "ringing" over "calling" status text.
	 */
	private boolean ringing = false;
	/**
	 * Taken from the current session's contact name in refreshCallState; short numbers get
	 * different status text and a different no-credit dialog.
	 */
	private String remoteNumber;
	/**
	 * Route flags shared by the audio callbacks and the speaker button; headsetOn picks the
	 * headset icon whenever the speaker is turned off.
	 */
	private boolean bluetoothOn;
	private boolean headsetOn;
	private ImageView callingScreenBg;
	/**
	 * Result of loadContactAvatar; when true, every status update hides the dialed-number view.
	 */
	private boolean numberHidden;
	/**
	 * Holds whichever no-credit dialog was shown last, so the button handlers can cancel it and
	 * onDestroy can dismiss it.
	 */
	AlertDialog alertDialog;

	public OutgoingCallFragment() {
		this.setScreenTag(TAG);
		this.setCurrentScreen(BaseZangiFragment.ScreenType.OUTGOING_CALL);
		// Copied once at construction; onCreateView uses it to choose between the two layouts.
		this.videoEnabled = AppConstants.videoCallEnabled;
	}

	private void processUIEvent(ZangiUIEventArgs event) {
		// A null session in the event keeps the previously known avSession.
		ZangiAVSessionUI session = event.getSession();
		if (session != null) this.avSession = session;

		switch(event.getUiType()) {
			// Both end states show the call-ended text and disable the buttons, so no further
			// hang-up or route change is attempted.
			case TERMWAIT:
			case TERMINATED: {
				Logger.info(TAG, "!!!!!TERMINATED");
				Logger.info(TAG, "PING-PONG" + " processUIEvent" + " TERMINATED");
				this.disableCallButtons();
				// getContext is null once the fragment is detached, so the resource lookup is
				// skipped then.
				if (this.getContext() != null) {
					String text = this.getContext().getResources().getString(R.string.call_end);
					this.callTimer.setCallText(text);
				}
				return;
			}
			case NOCREDIT: {
				// With call-out enabled, short numbers only get a single-button dialog whose OK
				// closes the call; longer numbers go to the credit dialogs. With call-out disabled
				// the call is hung up at once.
				if (AppConstants.callOutEnabled) {
					if (AppUtils.isShortNumber(remoteNumber)) {
						AlertDialogHelper.showSingleButtonDialog(this.getActivity(), 0, R.string.not_zangi_user, R.string.ok, (dialog, which) -> onNotZangiUserOk(dialog, which), false);
					} else {
						this.handleNoCredit();
					}
				} else {
					CallHelper.requestCallPermission(false);
					this.hangUpCall();
				}
				return;
			}
			case INFO: {
				Logger.info(TAG, "INFO");
				return;
			}
			case UNAVAILABLE:
			case REQUEST_TIME_OUT: {
				// Unavailable and request timeout end the attempt like termination, and callTimer
				// is checked because the event can arrive before the view exists.
				Logger.info(TAG, "UNAVAILABLE");
				if (this.callTimer != null)
					this.callTimer.setCallText(this.getString(R.string.call_end));
				this.disableCallButtons();
				return;
			}
			case INCOMING: {
				CallHelper.requestCallPermission(false);
				return;
			}
			case RINGING: {
				// A connected session with a long number shows the ringing text plus the call-out
				// text; a short number gets the ringing text plus a space and nothing more.
				if (CallSession.getCurrentSession() != null) {
					if (this.callTimer != null) {
						if (CallSession.getCurrentSession() != null && CallSession.getCurrentSession().isConnected()) {
							this.callTimer.setCallText(this.getText(R.string.ringing_txt).toString() +" "+ (AppUtils.isShortNumber(remoteNumber)? "" : this.getText(R.string.call_out).toString()));
						} else {
							this.callTimer.setCallText(this.getString(R.string.ringing_txt));
						}
					}
					// Storing RINGING on the session lets onCreate restore the ringing flag if the
					// fragment is recreated during the call.
					CallSession.getCurrentSession().setRingState(CallSessionBase.RingState.RINGING);
					this.ringing = true;
				}

				return;
			}
			case CLOSE_CALL_RESULT: {
				Logger.info(TAG, "!!!!!TERMINATED");
				Logger.info(TAG, "PING-PONG" + " processUIEvent" + " TERMINATED");
				// getString needs the fragment attached, hence the isAdded check before showing
				// the call-failed text.
				if (this.isAdded()) {
					this.callTimer.setCallText(this.getString(R.string.call_failed));
				}
				this.disableCallButtons();
				return;
			}
		}
	}

	private void onNotZangiUserOk(DialogInterface dialog, int which) {
		closeVideoCall3();
	}

	/**
	 * Posted from loadContactAvatarAndSetInfoToDialogView so the name is resized after layout;
	 * isAdded guards against the fragment leaving in between.
	 */
	private void refreshDisplayNameSize() {
		if (this.isAdded()) {
			this.fitTextSize(this.displayNameView, this.displayNameView.getTextSize());
		}
	}

	private void loadContactAvatarAndSetInfoToDialogView(CallSession callSession) {
		// The number passed for display is remoteNumber parsed without a plus against the identity
		// zip code; the returned flag decides later whether the number view is hidden.
		numberHidden = this.loadContactAvatar(ContactsSyncService.INSTANCE.getContactByFullNumber(remoteNumber), avatarView, callingScreenBg, null, displayNameView, AppUtils.parsePhoneNumberWithoutPlus(remoteNumber, AppUtils.getIdentityZipCode(), true), 0, false, callSession.getCallId());
		this.displayNameView.post(() -> OutgoingCallFragment.this.refreshDisplayNameSize());
	}

	private void updateCallTextFromSession(boolean isCurrentSession, String session) {
		this.updateCallStatusText(isCurrentSession, session);
	}

	private void disableCallButtons() {
		if (this.hangupButton != null) {
			this.hangupButton.setEnabled(false);
		}
		if (this.speakerButton != null) {
			this.speakerButton.setEnabled(false);
		}
	}

	/**
	 * Internal calls get one of two dialogs: a one-shot CALL_OUT_ACTION preference, read and then
	 * reset to false, picks the call-out dialog once, and otherwise the out-of-balance dialog
	 * appears. Calls with no call info or non-internal info get the invite dialog, and a missing
	 * avSession falls back to the out-of-balance dialog.
	 */
	private void handleNoCredit() {
		CallHelper.requestCallPermission(false);
		if (this.avSession != null) {
			if (this.avSession.getCallInfo() != null && this.avSession.getCallInfo().isInternal()) {
				if (BaseZangiFragment.getPreferences().getBoolean("CALL_OUT_ACTION", false)) {
					BaseZangiFragment.getPreferences().putBoolean("CALL_OUT_ACTION", false);
					this.showCallDialog(R.string.call_out_text, R.string.call_out_add_credit);
				} else {
					this.showCallDialog(R.string.not_balnce_in_call, R.string.titel_call_timeout);
				}
			} else {
				this.showAddCreditDialog();
			}
		} else {
			this.showCallDialog(R.string.not_balnce_in_call, R.string.titel_call_timeout);
		}

	}

	/**
	 * Acts only when isCurrentSession is true. The prefix is the calling text before ringing and
	 * the ringing text after. The session name follows a space, or the call-out text when the name
	 * is empty, for example ringing with an empty name gives ringing text, a space, then the
	 * call-out text.
	 */
	private void updateCallStatusText(boolean isCurrentSession, String session) {
		if (!this.ringing && isCurrentSession) {
			if (numberHidden) dialNumberView.setVisibility(View.GONE);
			if (!TextUtils.isEmpty(session)) {
				this.callTimer.setCallText(this.getText(R.string.calling).toString() + " " + session);
			} else {
				this.callTimer.setCallText(this.getText(R.string.calling).toString() + " " + this.getText(R.string.call_out).toString());
			}
		} else if (this.ringing && isCurrentSession) {
			if (numberHidden) dialNumberView.setVisibility(View.GONE);
			if (this.callTimer != null) {
				if (!TextUtils.isEmpty(session)) {
					this.callTimer.setCallText(this.getText(R.string.ringing_txt).toString() + " " + session);
				} else {
					this.callTimer.setCallText(this.getText(R.string.ringing_txt).toString() + " " + this.getText(R.string.call_out).toString());
				}
			}
		}
	}

	/**
	 * Three buttons use the DialogInterface constants: negative (-2) invites the remote user,
	 * neutral (-3) opens the buy-credit screen, positive (-1) cancels. Every button also calls
	 * closeVideoCall3.
	 */
	private void showAddCreditDialog() {
		alertDialog = AlertDialogHelper.createAlertBuilder(getActivity()).create();

		alertDialog.setTitle(R.string.call_out_add_credit);
		alertDialog.setMessage(getString(R.string.send_invitation));
		alertDialog.setCancelable(false);
		alertDialog.setButton(-2, getString(R.string.invite_btn).toUpperCase(), (dialog, which) -> onInviteClicked(dialog, which));
		alertDialog.setButton(-3, getString(R.string.learn_how).toUpperCase(), (dialog, which) -> onLearnHowClicked(dialog, which));
		alertDialog.setButton(-1, getString(R.string.cancel).toUpperCase(), (dialog, which) -> onAddCreditCancelClicked(dialog, which));
		alertDialog.show();
		final Window window = alertDialog.getWindow();
		assert window != null;
		// Width comes from AlertDialogHelper; height -2 is WRAP_CONTENT, and setLayout is applied
		// after show() because the window's layout is set only after it is shown.
		window.setLayout(AlertDialogHelper.getDialogWidth(), -2);
	}

	private void onInviteClicked(DialogInterface dialog, int which) {
		InvitationSender.INSTANCE.inviteByNumberAndEmail(avSession.getRemoteUser(), null, true, this, null, null, null);
		closeVideoCall3();
	}

	private void onLearnHowClicked(DialogInterface dialog, int which) {
		closeVideoCall3();
		this.openBuyCredit();
	}

	private void onAddCreditCancelClicked(DialogInterface dialog, int which) {
		alertDialog.cancel();
		closeVideoCall3();
	}

	/**
	 * Returns without a dialog when detached, since the builder needs an Activity; otherwise it
	 * shows a non-cancelable two-button dialog whose buttons both call closeVideoCall3.
	 */
	protected void showCallDialog(int message, int title) {
		if (getActivity() == null) {
			return;
		}


		alertDialog = AlertDialogHelper.createAlertBuilder(getActivity()).create();
		alertDialog.setTitle(title);
		alertDialog.setCancelable(false);
		alertDialog.setMessage(getString(message));
		alertDialog.setButton(-2, getString(R.string.cancel).toUpperCase(), (dialog, which) -> onCallDialogCancelClicked(dialog, which));
		alertDialog.setButton(-1, getString(R.string.learn_how).toUpperCase(), (dialog, which) -> onCallDialogLearnHowClicked(dialog, which));
		alertDialog.show();
		final Window window = alertDialog.getWindow();
		assert window != null;
		window.setLayout(AlertDialogHelper.getDialogWidth(), -2);
	}

	private void onCallDialogCancelClicked(DialogInterface dialog, int which) {
		alertDialog.cancel();
		closeVideoCall3();
	}

	private void onCallDialogLearnHowClicked(DialogInterface dialog, int which) {
		closeVideoCall3();
		this.openBuyCredit();
	}

	/** Opens the buy-credit screen in its own task, as this call screen is closing. */
	private void openBuyCredit() {
		// Started from the application context, which has no task of its own, so
		// FLAG_ACTIVITY_NEW_TASK is needed.
		Intent intent = new Intent(MainApplication.Companion.getAppContext(), BuyCreditActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		MainApplication.Companion.getAppContext().startActivity(intent);
	}

	private void onHangupClick(View view) {
		// The button is disabled first so repeated taps do not start a second hang-up, and it is
		// enabled again only when hangUpCall reports failure.
		this.hangupButton.setEnabled(false);
		if (this.callTimer != null) {
			this.callTimer.setCallText(this.getString(R.string.call_end));
		}

		if (!this.hangUpCall()) {
			this.hangupButton.setEnabled(true);
		}
	}

	/**
	 * Cycles the route by the audio service's current state: earpiece goes to speaker, speaker
	 * goes back off, and bluetooth mode switches to bluetooth when possible. On a tablet whose
	 * label already reads speaker, the tap is ignored.
	 */
	private void onSpeakerClick(View view) {
		if (getContext() != null && isTablet(getContext()) && speakerLabel.getText().equals(getString(R.string.calling_label_speaker))) {
			return;
		}

		CallSession callSession = CallSession.getCurrentSession();

		if (getAppInstance().getAudioService().isEarpieceActive()) {
			if (callSession != null) {
				// Video is muted while on the speaker and unmuted on every other route chosen
				// here.
				callSession.setVideoMuted(true);
			}
			getAppInstance().getAudioService().turnSpeakerOn();
			this.speakerButton.setImageResource(R.drawable.speaker_select);
			this.speakerLabel.setText(getString(R.string.calling_label_speaker));
		} else if (getAppInstance().getAudioService().isSpeakerActive()) {
			if (callSession != null) {
				callSession.setVideoMuted(false);
			}
			getAppInstance().getAudioService().turnSpeakerOff();
			// Turning the speaker off leaves a plugged headset as the route, so its icon is shown
			// instead of the plain speaker.
			if (headsetOn) {
				this.speakerButton.setImageResource(R.drawable.headset_select);
				this.speakerLabel.setText(getString(R.string.calling_label_headset));
			} else {
				this.speakerButton.setImageResource(R.drawable.speaker);
				this.speakerLabel.setText(getString(R.string.calling_label_speaker));
			}
		} else if (getAppInstance().getAudioService().isBluetoothMode()) {
			if (getAppInstance().getAudioService().canSwitchToBluetooth()) {
				if (callSession != null) {
					callSession.setVideoMuted(false);
				}
				getAppInstance().getAudioService().switchToBluetooth();
				this.speakerButton.setImageResource(R.drawable.bluetooth_select);
				this.speakerLabel.setText(getString(R.string.calling_label_bluetooth));
			} else {
				getAppInstance().getAudioService().turnSpeakerOff();
				if (headsetOn) {
					this.speakerButton.setImageResource(R.drawable.headset_select);
					this.speakerLabel.setText(getString(R.string.calling_label_headset));
				} else {
					this.speakerButton.setImageResource(R.drawable.speaker);
					this.speakerLabel.setText(getString(R.string.calling_label_speaker));
				}
			}
		}
	}

	public void setAvSession(ZangiAVSessionUI avSession) {
		this.avSession = avSession;
	}

	/**
	 * Called from onResume. With no current session the screen shows the busy text and closes.
	 * Otherwise the number view shows the call id, or the contact name when the id is empty.
	 */
	public void refreshCallState() {
		CallSession callSession = CallSession.getCurrentSession();

		if (callSession != null) {
			this.remoteNumber = callSession.getContactName();
			if (TextUtils.isEmpty(callSession.getCallId())) {
				this.dialNumberView.setText(this.remoteNumber);
			} else {
				this.dialNumberView.setText(callSession.getCallId());
			}
			this.loadContactAvatarAndSetInfoToDialogView(callSession);

			// Active means a long number on a connected session; only then does the network call
			// name drive the status text.
			boolean active = !AppUtils.isShortNumber(this.remoteNumber) && callSession.isConnected();
			this.updateCallStatusText(active, VirtualNetworkState.INSTANCE.getCallName().getValue());
			// Removing before observing keeps a single observer even though every resume calls
			// this method.
			VirtualNetworkState.INSTANCE.getCallName().removeObservers(this);
			VirtualNetworkState.INSTANCE.getCallName().observe(this, con -> {
				OutgoingCallFragment.this.updateCallTextFromSession(active, con);
			});
			// When not active, plain calling or ringing text is shown without a session name,
			// replacing what updateCallStatusText left unset.
			if (!this.ringing && !active) {
				if (numberHidden) dialNumberView.setVisibility(View.GONE);
				this.callTimer.setCallText(this.getString(R.string.calling));
			} else if (this.ringing && !active) {
				if (numberHidden) dialNumberView.setVisibility(View.GONE);
				if (this.callTimer != null) {
					this.callTimer.setCallText(this.getString(R.string.ringing_txt));
				}
			}
		} else {
			Logger.info(TAG, "AVSession NULL!!!!!");
			if (this.callTimer != null) {
				this.callTimer.setCallText(this.getString(R.string.user_busy));
			}
			closeCallScreen(true);
		}

	}

	@Override
	public void onRoutingIdle() {
		this.headsetOn = false;
		if (getAppInstance().getAudioService().isEarpieceActive()) {
			this.speakerButton.setImageResource(R.drawable.speaker);
			this.speakerLabel.setText(getString(R.string.calling_label_speaker));
		}
	}

	@Override
	public void onAudioRoutedToSpeaker() {
		this.speakerButton.setImageResource(R.drawable.speaker_select);
		this.speakerLabel.setText(getString(R.string.calling_label_speaker));
	}

	@Override
	public void onRoutingReset() {
		// Sets headsetOn, and shows the headset icon when the earpiece is the active route.
		this.headsetOn = true;
		if (getAppInstance().getAudioService().isEarpieceActive()) {
			this.speakerButton.setImageResource(R.drawable.headset_select);
			this.speakerLabel.setText(getString(R.string.calling_label_headset));
		}
	}

	/**
	 * Forwards network progress to callTimer, skipped before the view is created.
	 */
	public void onConnectionStatusChanged(boolean isProgress, Boolean isConnected) {
		if (this.callTimer != null) {
			this.callTimer.connectionStatusChanged(isProgress, isConnected);
		}

	}

	@Override
	public void onAudioRoutedToBluetooth() {
		if (this.speakerButton != null) {
			this.speakerButton.setImageResource(R.drawable.bluetooth_select);
		}
		this.speakerLabel.setText(this.getString(R.string.calling_label_bluetooth));
	}

	@Override
	public void onUiEvent(ZangiUIEventArgs event) {
		this.processUIEvent(event);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Registration here pairs with removal in onDetach; the flags read right after are what
		// onCreateView uses for the first icon.
		this.getAppInstance().getAudioService().getBluetoothState().addListener(this);
		this.getAppInstance().getAudioService().getHeadsetState().addListener(this);
		getAppInstance().getAudioService().getAudioRouteState().addListener(this);
		this.bluetoothOn = this.getAppInstance().getAudioService().getBluetoothState().isConnected();
		this.headsetOn = this.getAppInstance().getAudioService().getHeadsetState().isPlugged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent("com.zalrebex.elloapp.PROXIMITY_SENSOR_UNREGISTER");
		CallSessionBase session = CallSession.getCurrentSession();
		// Restores the ringing flag when the session was already ringing before this fragment was
		// created.
		if (session != null && session.getRingState() != null && session.getRingState().equals(CallSessionBase.RingState.RINGING)) {
			this.ringing = true;
		}

		Logger.info(TAG, "OnCreate session=!!!!!" + session);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view;
		if (this.videoEnabled) {
			view = inflater.inflate(R.layout.screen_outgoing_call, container, false);
			ImageView imv = (ImageView) view.findViewById(R.id.video_phone_camera);
			imv.setAlpha(0.25f);
		} else {
			view = inflater.inflate(R.layout.screen_outgoing_call_when_video_disabled, container, false);
		}
		View layout = view.findViewById(R.id.low_bandwidth_info);
		// The low-bandwidth banner shows for connection type 1 with the Wi-Fi setting on, or for
		// types 0 or 9 with the cellular setting on; any other case hides it.
		boolean wifiLimitedBandwidthMode = BaseZangiFragment.getServiceHandler().getBooleanSetting(AppConstants.lowBandwidthModeWiWiResourceUri, false);
		boolean cellularLimitedBandwidthMode = BaseZangiFragment.getServiceHandler().getBooleanSetting(AppConstants.lowBandwidthModeCellularResourceUri, false);
		int currentConnectionType = ZangiEngine.getInstance().getNetworkManager().getConnectionType();
		if (wifiLimitedBandwidthMode && currentConnectionType == 1) {
			layout.setVisibility(View.VISIBLE);
		} else if (cellularLimitedBandwidthMode && (currentConnectionType == 0 || currentConnectionType == 9)) {
			layout.setVisibility(View.VISIBLE);
		} else {
			layout.setVisibility(View.GONE);
		}
		this.hangupButton = (ImageView)view.findViewById(R.id.vie1w_call_trying_imageButton_hang);
		this.displayNameView = (TextView)view.findViewById(R.id.dial_display_name);
		this.dialNumberView = (TextView)view.findViewById(R.id.dial_display_number);
		this.speakerButton = (ImageView)view.findViewById(R.id.video_phone_speaker);
		this.speakerLabel = (TextView)view.findViewById(R.id.video_phone_speaker_text);
		this.avatarView = (ImageView)view.findViewById(R.id.view_call_trying_imageView_avatar);
		this.callTimer = (CallTimer)view.findViewById(R.id.view_call_trying_textView_info);
		this.callingScreenBg = (ImageView)view.findViewById(R.id.calling_screen_bg);
		UiUtils.setTextDirectionRtl(this.displayNameView);
		ImageView customIcon = (ImageView)view.findViewById(R.id.video_phone_call_message);
		// Message, mute and hold are drawn at 0.25 alpha and get no click listener here.
		customIcon.setAlpha(0.25f);
		ImageView callMuteButton = (ImageView)view.findViewById(R.id.video_phone_mute);
		callMuteButton.setAlpha(0.25f);
		ImageView holdCallButton = (ImageView)view.findViewById(R.id.video_phone_hold);
		holdCallButton.setAlpha(0.25f);
		if (this.bluetoothOn) {
			this.speakerButton.setImageResource(R.drawable.bluetooth_select);
			this.speakerLabel.setText(this.getString(R.string.calling_label_bluetooth));
		}

		// Checked after bluetooth, so with both flags set the headset icon and label win.
		if (this.headsetOn) {
			this.speakerButton.setImageResource(R.drawable.headset_select);
			this.speakerLabel.setText(this.getString(R.string.calling_label_headset));
		}

		this.hangupButton.setOnClickListener((view1) -> this.onHangupClick(view1));
		this.speakerButton.setOnClickListener((view12) -> this.onSpeakerClick(view12));
		// For a callback call on the earpiece, the speaker label shows at once. Video is muted and
		// the speaker turned on after 1000 ms, and only if a session still exists then.
		if (CallSession.getCurrentSession() != null && CallSession.getCurrentSession().isCallback() && this.getAppInstance().getAudioService().isEarpieceActive()) {
			this.speakerButton.setImageResource(R.drawable.speaker_select);
			this.speakerLabel.setText(this.getString(R.string.calling_label_speaker));
			MainApplication.Companion.getMainHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (CallSession.getCurrentSession() != null) {
						CallSession.getCurrentSession().setVideoMuted(true);
						getAppInstance().getAudioService().turnSpeakerOn();
					}
				}
			}, 1000L);
		}

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops any NotificationCenter observers registered for this fragment.
		NotificationCenter.INSTANCE.removeObserver(this);

		// Dismissed so a no-credit dialog does not stay on screen after the fragment is destroyed.
		if (alertDialog != null) alertDialog.dismiss();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Removes the three listeners added in onAttach so routing callbacks stop reaching a
		// detached fragment.
		this.getAppInstance().getAudioService().getBluetoothState().removeListener(this);
		this.getAppInstance().getAudioService().getHeadsetState().removeListener(this);
		this.getAppInstance().getAudioService().getAudioRouteState().removeListener(this);
		Logger.info(TAG, "!!!!!onDetach!!!");
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-reads the session on every resume, since the call may have changed or ended while
		// paused.
		this.refreshCallState();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onHeadsetDisconnected2() {
	}

	@Override
	public void onHeadsetConnected2() {
	}

	@Override
	public void routeAudioToHeadset() {
		if (bluetoothOn) {
			if (this.headsetOn) {
				this.speakerButton.setImageResource(R.drawable.headset_select);
				this.speakerLabel.setText(getString(R.string.calling_label_headset));
			} else {
				this.speakerButton.setImageResource(R.drawable.speaker);
				this.speakerLabel.setText(getString(R.string.calling_label_speaker));
			}
		}
	}

	@Override
	public void onHeadsetConnected() {
		// Sets the bluetooth flag, not headsetOn, despite the callback's name.
		this.bluetoothOn = true;
	}

	@Override
	public void onHeadsetDisconnected() {
		// Clears both route flags; bluetooth mode still shows the selected speaker icon, and any
		// other mode shows the plain one.
		bluetoothOn = false;
		this.headsetOn = false;
		if (getAppInstance().getAudioService().isBluetoothMode()) {
			this.speakerButton.setImageResource(R.drawable.speaker_select);
			this.speakerLabel.setText(getString(R.string.calling_label_speaker));
		} else {
			this.speakerButton.setImageResource(R.drawable.speaker);
			this.speakerLabel.setText(getString(R.string.calling_label_speaker));
		}
	}

}
