/*
 * Shows a call that is being placed, or an incoming call not yet answered. It inflates one of two
 * layouts depending on the video setting, wires the hang-up, answer, decline and speaker controls,
 * and keeps a status line in step with the call. Call progress arrives through onUiEvent, which
 * stores any session it carries in avSession and then does one of four things: refreshes the view
 * through updateCallStatus, shows ringing text, closes the screen, or opens a no-credit dialog.
 * The speaker icon follows audio-route callbacks registered in onAttach and removed in onDetach.
 * Those callbacks share isBluetoothOn and isHeadsetOn with the speaker click handler.
 */
package com.zalrebex.runo.screens.phone;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.b.a.m;
import com.b.a.o;
import com.zalrebex.runo.R;
import com.zalrebex.runo.screens.BaseScreen;
import com.zalrebex.runo.screens.HomeActivity;
import com.zalrebex.runo.screens.Screen;
import com.zalrebex.runo.screens.phone.listeners.CallEventListener;
import com.zalrebex.runo.utils.AnimationUtils;
import com.zalrebex.runo.utils.DialogUtils;
import com.zalrebex.zangi.CoreEngine;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.media.listeners.BluetoothStateListener;
import com.zalrebex.zangi.core.media.listeners.HeadsetStateListener;
import com.zalrebex.zangi.core.media.listeners.SpeakerStateListener;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.d.AppConfig;
import com.zalrebex.zangi.core.d.ContactNameFormatter;
import com.zalrebex.zangi.core.d.Logger;
import com.zalrebex.zangi.core.d.NamedTimer;

public class OutgoingCallScreen extends BaseScreen implements
		CallEventListener, BluetoothStateListener,
		HeadsetStateListener, SpeakerStateListener {
	private ImageView hangUpButton;
	private View incomingCallButtons;
	private ImageView speakerButton;
	private TextView statusText;
	private TextView displayNameView;
	private TextView displayNumberView;
	/**
	 * Serves both as this screen's id, set in the constructor, and as the log tag.
	 */
	protected static final String TAG = OutgoingCallScreen.class
			.getCanonicalName();
	/**
	 * Set by setAvSession and replaced by every UI event that carries a non-null session. The
	 * dialogs read the remote number from it.
	 */
	private CallSession avSession;
	private NamedTimer timer = null;
	private RelativeLayout optionsLayout;
	private Drawable defaultAvatar;
	private ImageView backgroundView;
	private ImageView avatarView;
	private boolean contactFound;
	/**
	 * Alpha applied to controls shown dimmed on this screen: camera (video layout only), message,
	 * mute, keypad and hold.
	 */
	private float dimmedAlpha = 0.25f;
	AlertDialog dialog;
	/**
	 * Becomes true only when a RINGING event arrives and is not reset here. updateCallStatus uses
	 * it to choose ringing text over calling text.
	 */
	private boolean isRinging = false;
	/**
	 * Assigned only in updateCallStatus, from the session's remote number. Until the first status
	 * update it is null when NOCREDIT or RINGING read it.
	 */
	private String phoneNumber;
	/**
	 * Seeded from the monitors in onAttach, updated by the audio callbacks and cleared by
	 * onAudioReset. It decides which icon the speaker button shows.
	 */
	private boolean isBluetoothOn;
	private boolean isHeadsetOn;
	/**
	 * Read once in the constructor, so a later config change does not change this instance's
	 * layout.
	 */
	private boolean isVideoEnabled;
	
	Intent unregisterProximityIntent;

	public void setAvSession(CallSession session) {
		avSession = session;
	}

	public OutgoingCallScreen() {
		setScreenId(TAG);
		setScreenType(Screen.ScreenType.OUTGOING_CALL);
		isVideoEnabled = AppConfig.videoCallEnabled;
	}
 


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
 
		unregisterProximityIntent = new Intent(
				"com.zalrebex.runo.PROXIMITY_SENSOR_UNREGISTER");
 
		CallSession session = getCallSession();
		Logger.debug(TAG, "OnCreate session=!!!!!" + session);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v;
		// Only the video layout's camera view is looked up, so the other layout never needs that
		// id.
		if (isVideoEnabled) {
			v = inflater.inflate(R.layout.screen_outgoing_call, container,
					false);
			ImageView cam = (ImageView) v.findViewById(R.id.video_phone_camera);
			cam.setAlpha(dimmedAlpha);
		} else {
			v = inflater.inflate(R.layout.screen_outgoing_call_when_video_disabled, container,
					false);
		}
		
		View lowBandwidthView = v.findViewById(R.id.low_bandwidth_info);
		
		// Both settings default to false when unset, which hides the notice.
		final boolean isLowBandwidthModeWifi = getConfigurationService().getBoolean(
				AppConfig.turnOnLowBandwidthModeWifi, false);
		final boolean isLowBandwidthModeCellular = getConfigurationService().getBoolean(
				AppConfig.turnOnLowBandwidthModeCellular, false);

		// For example, with only the Wi-Fi setting on, an Ethernet connection shows the notice.
		// With only the cellular setting on, a Wi-Fi connection hides it.
		int networkType = CoreEngine.getInstance().getNetworkService().getNetworkType();
		
		// The low-bandwidth notice depends on the current network type and the matching setting
		if (isLowBandwidthModeWifi && (networkType == ConnectivityManager.TYPE_WIFI || networkType == ConnectivityManager.TYPE_ETHERNET)) {
			lowBandwidthView.setVisibility(View.VISIBLE);
		} else if (isLowBandwidthModeCellular && networkType == ConnectivityManager.TYPE_MOBILE) {
			lowBandwidthView.setVisibility(View.VISIBLE);
		} else {
			lowBandwidthView.setVisibility(View.GONE);
		}
		
		optionsLayout = (RelativeLayout) v.findViewById(R.id.layout_options);
		hangUpButton = (ImageView) v.findViewById(R.id.vie1w_call_trying_imageButton_hang);
		incomingCallButtons = v.findViewById(R.id.incoming_call_buttons);
		displayNameView = (TextView) v.findViewById(R.id.dial_display_name);

		displayNumberView = (TextView) v.findViewById(R.id.dial_display_number);

		speakerButton = (ImageView) v.findViewById(R.id.video_phone_speaker);
		avatarView = (ImageView) v.findViewById(R.id.view_call_trying_imageView_avatar);
		defaultAvatar = getResources().getDrawable(R.drawable.default_contact_avatar);
		statusText = (TextView) v.findViewById(R.id.view_call_trying_textView_info);
		backgroundView = (ImageView) v.findViewById(R.id.calling_screen_bg);
		
		AnimationUtils.setMarquee(displayNameView);

		ImageView oneVideoCall = (ImageView) v.findViewById(R.id.video_phone_call_message);
		oneVideoCall.setAlpha(dimmedAlpha);
		ImageView mute = (ImageView) v.findViewById(R.id.video_phone_mute);
		mute.setAlpha(dimmedAlpha);
		ImageView keyboard = (ImageView) v.findViewById(R.id.video_phone_keypad);
		keyboard.setAlpha(dimmedAlpha);
		ImageView hold = (ImageView) v.findViewById(R.id.video_phone_hold);
		hold.setAlpha(dimmedAlpha);

		// If both flags are set, the headset icon wins because it is applied second.
		if (isBluetoothOn) {
			speakerButton.setImageResource(R.drawable.bluetooth_select);
		}

		if (isHeadsetOn) {
			speakerButton.setImageResource(R.drawable.headset_select);
		}

		hangUpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Disabling first blocks repeated taps while hangUp runs. The button is re-enabled
				// only when hangUp reports failure, and the end-of-call text stays either way.
				hangUpButton.setEnabled(false);
				statusText.setText(R.string.call_end);
				if (!hangUp()) {
					hangUpButton.setEnabled(true);
				}
			}
		});

		// An incoming call that is not answered yet offers answer and decline instead of hang-up.
		v.findViewById(R.id.call_answer_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Answer and decline act on getCallSession, not on avSession.
				getEngine().getCallService().answerCall(getCallSession());
			}
		});
		v.findViewById(R.id.call_decline_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getEngine().getCallService().declineCall(getCallSession());
			}
		});

		speakerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Cycles the audio route from whichever route is active. Earpiece goes to speaker.
				// Speaker goes to earpiece, with the headset icon if a headset is connected.
				// Active Bluetooth goes back to Bluetooth if it is still connected, else to
				// earpiece. When no route reports active, the tap does nothing.
				CallSession session = getCallSession();
				if (getEngine().getAudioManager().isEarpieceActive()) {
					if (session != null) {
						session.setSpeakerOn(true);
					}
					getEngine().getAudioManager().routeToSpeaker();
					speakerButton.setImageResource(R.drawable.speaker_select);
				} else if (getEngine().getAudioManager().isSpeakerActive()) {
					if (session != null) {
						session.setSpeakerOn(false);
					}
					getEngine().getAudioManager().routeToEarpiece();
					if (isHeadsetOn) {
						speakerButton.setImageResource(R.drawable.headset_select);
					} else {
						speakerButton.setImageResource(R.drawable.speaker);
					}
				} else if (getEngine().getAudioManager().isBluetoothActive()) {
					// Only the still-connected Bluetooth case tells the session to turn the
					// speaker off. The earpiece fallback leaves the session unchanged.
					if (isBluetoothOn) {
						if (session != null) {
							session.setSpeakerOn(false);
						}
						getEngine().getAudioManager().routeToBluetooth();
						speakerButton.setImageResource(R.drawable.bluetooth_select);
					} else {
						getEngine().getAudioManager().routeToEarpiece();
						if (isHeadsetOn) {
							speakerButton.setImageResource(R.drawable.headset_select);
						} else {
							speakerButton.setImageResource(R.drawable.speaker);
						}
					}
				}
			}
		});

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		m.a("Start outgoing call", o.Info);
	}

	/**
	 * Rebuilds the name, number, avatar and status from the current session. A null session is
	 * treated as busy and ends the call.
	 */
	public void updateCallStatus() {
		CallSession session = getCallSession();
		if (session == null) {
			Logger.debug(TAG, "AVSESSION NULL!!!!!");
			statusText.setText(getActivity().getText(R.string.user_busy));
			endCall(true);
		} else {
			phoneNumber = session.getRemoteNumber();
			String name = ContactNameFormatter.defaultName();
			
			// The default name is passed through the formatter together with the number, producing
			// the fallback label used when no contact matches.
			String localName = name;
			ZangiContact contact = getContactService().getContactByNumber(phoneNumber);
			displayNumberView.setText(phoneNumber);
			localName = ContactNameFormatter.format(phoneNumber, localName, true);
			// The boolean result is kept in contactFound. When it is true, each status branch
			// below hides the number view, since the name already identifies the caller.
			contactFound = loadContactInfo(contact,
					avatarView, backgroundView, null, displayNameView, localName, 0, false);
			// Posted so the text is resized after layout. The isAdded check skips it if the
			// fragment was detached in the meantime.
			displayNameView.post(new Runnable() {
				@Override
				public void run() {
					if (isAdded()) {
						fitTextSize(displayNameView,
								displayNameView.getTextSize());
					}
				}
			});
			

			// A call-out needs both a number that fails the formatter's check and the session's
			// own call-out flag.
			boolean isCallOut = !ContactNameFormatter.isZangiNumber(phoneNumber)
					&& getCallSession().isCallOut();
			// The four branches cover every combination of ringing and call-out. Example: not
			// ringing and call-out gives the calling text, a space, then the call-out text.
			if (!isRinging && isCallOut) {
				if (contactFound) {
					displayNumberView.setVisibility(View.GONE);
				}
				String status = getText(R.string.calling).toString();
				String callOutText = getText(R.string.call_out).toString();
				status = status + " " + callOutText;
				statusText.setText(status);
			} else if (isRinging && isCallOut) {
				if (contactFound) {
					displayNumberView.setVisibility(View.GONE);
				}
				String ringingText = getText(R.string.ringing_txt).toString();
				String status = getText(R.string.call_out).toString();
				status = ringingText + " " + status;
				statusText.setText(status);
			}

			if (!isRinging && !isCallOut) {
				if (contactFound) {
					displayNumberView.setVisibility(View.GONE);
				}
				statusText.setText(getText(R.string.calling));
			} else if (isRinging && !isCallOut) {
				if (contactFound) {
					displayNumberView.setVisibility(View.GONE);
				}
				statusText.setText(getText(R.string.ringing_txt));
			}
			// Runs last, so connected or incoming state overwrites whatever status the branches
			// above chose.
			if (session.isConnected()) {
				statusText.setText(R.string.string_incall);
			} else if (session.isIncoming()) {
				statusText.setText(R.string.string_call_incoming);
			}
			// Example: incoming and not connected shows answer/decline and hides the hang-up
			// container. Once connected, the two sets swap back.
			boolean ringingIn = session.isIncoming() && !session.isConnected();
			incomingCallButtons.setVisibility(ringingIn ? View.VISIBLE : View.GONE);
			((View) hangUpButton.getParent()).setVisibility(ringingIn ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Does nothing when the fragment has no activity. The dialog is not cancelable, so only its
	 * buttons dismiss it. Cancel closes the screen only when targetActivity is non-null.
	 */
	protected void showErrorDialog(int messageId, int titleId, final Class<?> targetActivity) {
		if (getActivity() != null) {
			dialog = DialogUtils.createBuilder(getActivity()).create();
			dialog.setTitle(titleId);
			dialog.setCancelable(false);
			dialog.setMessage(getString(messageId));
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					OutgoingCallScreen.this.dialog.cancel();
					if (targetActivity != null) {
						closeScreen();
					}
				}
			});
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.learn_how), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					closeScreen();
					showLearnHow();

				}
			});
			dialog.show();
		}
	};

	/**
	 * Marks the call inactive, then picks a dialog. An unknown or non-internal remote contact gets
	 * the invite dialog. An internal one gets the call-out credit dialog or the generic timeout
	 * dialog. With no avSession, the generic dialog is shown.
	 */
	private void showNoCreditDialog() {
		PhoneCallState.setActive(false);
		if (avSession != null) {
			// The contact is looked up twice. Either a missing contact or a non-internal one leads
			// to the invite dialog.
			if (getContactService().getContactByNumber(avSession.getRemoteNumber()) == null || !getContactService().getContactByNumber(avSession.getRemoteNumber()).isInternal()) {
				showInviteDialog(R.string.send_invitation);
			} else {
				// The flag is consumed: it is cleared as soon as it is seen true, so the next
				// no-credit event shows the generic dialog.
				if (getConfigurationService().getBoolean("CALL_OUT_ACTION", false)) {
					getConfigurationService().putBoolean("CALL_OUT_ACTION", false);
					showErrorDialog(R.string.call_out_text, R.string.call_out_add_credit, HomeActivity.class);
				} else {
					showErrorDialog(R.string.not_balnce_in_call, R.string.titel_call_timeout, HomeActivity.class);
				}
			}
		} else {
			showErrorDialog(R.string.not_balnce_in_call, R.string.titel_call_timeout, HomeActivity.class);
		}
	}

	/**
	 * Builds a non-cancelable dialog with three buttons: invite, learn-how and cancel. Every
	 * button closes the screen. Invite first starts an asynchronous invitation to avSession's
	 * remote number, which the caller has already checked is non-null. Unlike showErrorDialog,
	 * this method has no activity check.
	 */
	private void showInviteDialog(int messageId) {
		dialog = DialogUtils.createBuilder(getActivity()).create();
		dialog.setTitle(R.string.call_out_add_credit);
		dialog.setMessage(getString(messageId));
		dialog.setCancelable(false);
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.invite_btn), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				getCallSession();
				asyncInviteToZangi(avSession.getRemoteNumber());
				closeScreen();

			}
		});
		dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.learn_how), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				closeScreen();
				showLearnHow();
			}
		});

		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				OutgoingCallScreen.this.dialog.cancel();
				closeScreen();
			}
		});
		dialog.show();

	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes on every resume so the view catches up with call state that changed while
		// paused.
		updateCallStatus();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismisses any dialog still showing so its window does not outlive the screen.
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * Routes call-state events to view changes. Some cases close the screen, while
	 * CLOSE_CALL_RESULT and INFO leave it open.
	 */
	@Override
	public void onUiEvent(ZangiUIEventArgs event) {
 
		CallSession session = event.getSession();
		// An event without a session keeps the previously stored one.
		if (session != null) {
			avSession = session;
		}

		switch (event.getEventType()) {
		// TERMWAIT and TERMINATED are handled the same way: disable controls, show the end text,
		// close.
		case TERMWAIT:
		case TERMINATED:
			Logger.debug(TAG, "!!!!!TERMINATED");
			Logger.debug(TAG, "PING-PONG processUIEvent TERMINATED");
			disableControls();
			statusText.setText(R.string.call_end);
			closeScreen();
			break;
		// Answered: the call in progress.
		case CONNECTED:
			updateCallStatus();
			break;
		case NOCREDIT:
			// When call-out is enabled, a number that passes the formatter's check gets an info
			// dialog that closes the screen. Other numbers go to showNoCreditDialog. When call-out
			// is disabled, the base screen's handleNoCredit takes over after the call is marked
			// inactive.
			if (AppConfig.callOutEnabled) {
				if (ContactNameFormatter.isZangiNumber(phoneNumber)) {
					DialogUtils.showInfoDialog(getActivity(), 0, R.string.not_zangi_user, R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									closeScreen();

								}
							}, false);
					break;
				} else {
					showNoCreditDialog();
					break;
				}
			} else {
				PhoneCallState.setActive(false);
				handleNoCredit();
				break;
			}
		// An unavailable callee and a request timeout both end the screen like termination.
		case UNAVAILABLE:
		case REQUEST_TIME_OUT:
			Logger.debug(TAG, "UNAVAILABLE");
			statusText.setText(R.string.call_end);
			disableControls();
			closeScreen();
			break;
		case INFO:
			Logger.debug(TAG, "INFO");
			break;

		case RINGING:
			// Example: for a call-out whose number fails the formatter's check, the text is the
			// ringing text, a space, then the call-out text. A number that passes the check keeps
			// a trailing space and nothing after it.
			if (getCallSession().isCallOut()) {
				String ringingText = getText(R.string.ringing_txt).toString();
				ringingText = ringingText + " ";
				String status = "";
				if (!ContactNameFormatter.isZangiNumber(phoneNumber)) {
					status = getText(R.string.call_out).toString();
				}
				status = ringingText + status;
				statusText.setText(status);
			} else {
				statusText.setText(getText(R.string.ringing_txt));
			}
			// Recorded so a later updateCallStatus, such as on resume, keeps showing ringing
			// rather than calling.
			isRinging = true;
			break;
		case INCOMING:
			PhoneCallState.setActive(false);
			break;
		// Shows failure and disables controls but, unlike termination, does not close the screen.
		case CLOSE_CALL_RESULT:
			Logger.debug(TAG, "!!!!!TERMINATED");
			Logger.debug(TAG, "PING-PONG processUIEvent TERMINATED");

			statusText.setText(R.string.call_failed);

			disableControls();
			break;
		default:
			break;
		}
	}

	/**
	 * Leaves answer and decline untouched; only hang-up and speaker are disabled.
	 */
	private void disableControls() {
		hangUpButton.setEnabled(false);
		speakerButton.setEnabled(false);
	}

	@Override
	public void onNoAudioDevice() {

	}

	@Override
	public void onAudioEventNone() {

	}

	@Override
	public void onAudioReset() {
		// A reset clears both device flags, and the icon then reflects only whether the speaker is
		// active.
		isBluetoothOn = false;
		isHeadsetOn = false;
		if (getEngine().getAudioManager().isSpeakerActive()) {
			speakerButton.setImageResource(R.drawable.speaker_select);
		} else {
			speakerButton.setImageResource(R.drawable.speaker);
		}

	}

	@Override
	public void onBluetoothConnected() {
		// Only records the state. The icon changes when Bluetooth is selected or when the speaker
		// button is tapped.
		isBluetoothOn = true;

	}

	@Override
	public void onHeadsetDisconnected() {
		isHeadsetOn = false;
		// The icon is changed only while the earpiece is active, so a selected-speaker icon is
		// kept.
		if (getEngine().getAudioManager().isEarpieceActive()) {
			speakerButton.setImageResource(R.drawable.speaker);
		}

	}

	@Override
	public void onHeadsetConnected() {
		isHeadsetOn = true;
		// Same earpiece-only rule as disconnection: the headset icon replaces the plain one only
		// when audio is on the earpiece.
		if (getEngine().getAudioManager().isEarpieceActive()) {
			speakerButton.setImageResource(R.drawable.headset_select);
		}

	}

	@Override
	public void onBluetoothSelected() {
		speakerButton.setImageResource(R.drawable.bluetooth_select);

	}

	@Override
	public void updateSpeakerState() {
		// Every branch resets the background. The icon changes only when Bluetooth is on: headset
		// icon if a headset is also connected, else the plain speaker icon.
		if (isBluetoothOn && isHeadsetOn) {
			speakerButton.setImageResource(R.drawable.headset_select);
			speakerButton.setBackgroundResource(R.drawable.speaker_layout_bg);
		} else if (isBluetoothOn && !isHeadsetOn) {
			speakerButton.setImageResource(R.drawable.speaker);
			speakerButton.setBackgroundResource(R.drawable.speaker_layout_bg);
		} else {
			speakerButton.setBackgroundResource(R.drawable.speaker_layout_bg);
		}
	}

	@Override
	public void onSpeakerSelected() {
		speakerButton.setImageResource(R.drawable.speaker_select);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Registration must happen before the flags are seeded so no change between the two steps
		// is lost. The flags are read here because onCreateView uses them to pick the first icon.
		getEngine().getAudioManager().getBluetoothMonitor().addListener(this);
		getEngine().getAudioManager().getHeadsetMonitor().addListener(this);
		getEngine().getAudioManager().getSpeakerMonitor().addListener(this);
		isBluetoothOn = getEngine().getAudioManager().getBluetoothMonitor().isConnected();
		isHeadsetOn = getEngine().getAudioManager().getHeadsetMonitor().isConnected();

	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Removes the same three listeners added in onAttach so the monitors stop calling back
		// into a detached fragment.
		getEngine().getAudioManager().getBluetoothMonitor().removeListener(this);
		getEngine().getAudioManager().getHeadsetMonitor().removeListener(this);
		getEngine().getAudioManager().getSpeakerMonitor().removeListener(this);
		Logger.info(TAG, "!!!!!onDetach!!!");
	}
}
