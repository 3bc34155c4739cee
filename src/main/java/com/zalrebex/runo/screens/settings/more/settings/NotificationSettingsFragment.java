/*
 * Shows the notification settings screen, where each row pairs a tappable layout with a switch.
 * Each switch is loaded from the configuration service, and each change is written back through
 * PreferenceHelper as the text "true" or "false" under the same key. The sound-type rows open a
 * two-item list dialog that stores whether the phone default or the app's own sound is used, then
 * updates the row label and a cached flag. The preview and quick chat switches are coupled, and
 * quick chat changes ask the notification service to refresh. A confirmed reset restores every
 * default, and the join setting is also sent to the server on a background executor. On some
 * devices an autostart prompt can appear until the user opts out.
 */
package com.zalrebex.runo.screens.settings.more.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.runo.R;
import com.zalrebex.runo.RunoEngine;
import com.zalrebex.runo.adapter.AlertStringListAdapter;
import com.zalrebex.runo.model.SoundItem;
import com.zalrebex.runo.screens.ScreenFragment;
import com.zalrebex.runo.utils.AnimationUtils;
import com.zalrebex.runo.utils.DialogUtils;
import com.zalrebex.zangi.CoreEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.http.HttpServiceClient;
import com.zalrebex.zangi.core.d.AppConfig;
import com.zalrebex.zangi.core.d.Logger;
import com.zalrebex.zangi.core.d.PreferenceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class NotificationSettingsFragment extends ScreenFragment {

    private static final String TAG = NotificationSettingsFragment.class.getCanonicalName();

    /**
     * Row layouts are the tap targets. Most of them toggle the matching switch below; the three
     * sound-type rows open a choice dialog instead.
     */
    private RelativeLayout showPreviewLayout;
    private RelativeLayout messageInappSoundLayout;
    private RelativeLayout chatInappSoundLayout;
    private RelativeLayout messageInappVibrateLayout;
    private RelativeLayout messageSoundLayout;

    private RelativeLayout groupInappSoundLayout;
    private RelativeLayout groupInappVibrateLayout;
    private RelativeLayout groupSoundLayout;

    private RelativeLayout callInappSoundLayout;
    private RelativeLayout callInappVibrateLayout;
    private RelativeLayout callSoundLayout;
    private RelativeLayout quickChatDialogLayout;
    private RelativeLayout joinNotificationLayout;
    private RelativeLayout resetNotificationLayout;


    private SwitchCompat showPreviewSwitch;
    private SwitchCompat messageSoundSwitch;
    private SwitchCompat chatSoundSwitch;
    private SwitchCompat messageVibrateSwitch;
    private SwitchCompat groupSoundSwitch;
    private SwitchCompat groupVibrateSwitch;
    private SwitchCompat callSoundSwitch;
    private SwitchCompat callVibrateSwitch;
    private SwitchCompat quickDialogSwitch;
    private SwitchCompat joinNotificationSwitch;

    /**
     * Labels for the three sound-type rows. Each shows either the phone-default text or the
     * titel_zangi text, depending on the stored *_SOUND_TYPE value.
     */
    private TextView messageSoundText;
    private TextView groupSoundText;
    private TextView callSoundText;

    /**
     * Holds the "don't show again" checkbox state while the autostart dialog is open. It is
     * persisted only when one of the dialog's buttons calls saveAutostartDismissal.
     */
    private boolean dontShowAutostartAgain = false;
    /**
     * Cached copies of the three *_SOUND_TYPE values; true means the phone default sound. The
     * update*Label methods refresh them in onCreateView, and the dialogs refresh them on
     * selection, so a sound-type tap passes the current choice to showSoundTypeDialog.
     */
    private boolean messageSoundIsDefault;
    private boolean groupSoundIsDefault;
    private boolean callSoundIsDefault = true;
    /**
     * Read once when the fragment is constructed. It decides both whether the join row is shown
     * and whether the reset touches the join setting.
     */
    private boolean joinNotificationAvailable = AppConfig.showJoinNotification;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.notification_settings_layout, container, false);

        showPreviewLayout = (RelativeLayout) v.findViewById(R.id.show_preview_layout);
        // Tapping anywhere on the row toggles the switch through showPreviewClickListener, so both
        // the row and the switch change the same setting.
        showPreviewLayout.setOnClickListener(showPreviewClickListener);
        showPreviewSwitch = (SwitchCompat) v.findViewById(R.id.check_box_show_preview_status);
        // Every switch is set from the stored value before its listener is attached, so loading
        // writes nothing back. Here the order also matters because the preview listener uses
        // quickDialogSwitch, which is only assigned further down.
        showPreviewSwitch.setChecked(getConfigurationService().getBoolean("com.zalrebex.runo.SHOW_PREVIEW", true));
        showPreviewSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceHelper.putString("com.zalrebex.runo.SHOW_PREVIEW", String.valueOf(isChecked));
                // the quick chat dialog needs the preview, so it is turned off with it
                if (!isChecked) {
                    // setChecked(false) fires the quick chat switch listener, which stores false
                    // and calls refreshSettings. With isChecked false it leaves the preview alone,
                    // so the two listeners do not loop. The put after it stores the same value
                    // again.
                    quickDialogSwitch.setChecked(isChecked);
                    PreferenceHelper.putString(AppConfig.quickChatEnable, String.valueOf(isChecked));
                }
            }
        });

        // The message in-app sound row toggles messageSoundSwitch (MESSAGE_SOUND). The separate
        // chat row below toggles chatSoundSwitch (CHAT_SOUND).
        messageInappSoundLayout = (RelativeLayout) v.findViewById(R.id.message_inapp_sound_layout);
        messageInappSoundLayout.setOnClickListener(messageSoundClickListener);
        chatSoundSwitch = (SwitchCompat) v.findViewById(R.id.check_box_chat_in_app_sounds);
        chatSoundSwitch.setChecked(getConfigurationService().getBoolean("com.zalrebex.runo.CHAT_SOUND", true));
        chatSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceHelper.putString("com.zalrebex.runo.CHAT_SOUND", String.valueOf(isChecked));
            }
        });

        chatInappSoundLayout = (RelativeLayout) v.findViewById(R.id.chat_in_app_sounds);
        chatInappSoundLayout.setOnClickListener(chatSoundClickListener);

        messageSoundSwitch = (SwitchCompat) v.findViewById(R.id.check_box_message_inapp_sound_status);
        messageSoundSwitch.setChecked(getConfigurationService().getBoolean("com.zalrebex.runo.MESSAGE_SOUND", true));
        messageSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceHelper.putString("com.zalrebex.runo.MESSAGE_SOUND", String.valueOf(isChecked));
            }
        });

        messageInappVibrateLayout = (RelativeLayout) v.findViewById(R.id.message_inapp_vibrate_layout);
        messageInappVibrateLayout.setOnClickListener(messageVibrateClickListener);
        messageVibrateSwitch = (SwitchCompat) v.findViewById(R.id.check_box_message_inapp_vibrate_status);
        messageVibrateSwitch.setChecked(getConfigurationService().getBoolean("com.zalrebex.runo.MESSAGE_VIBRATE", true));
        messageVibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceHelper.putString("com.zalrebex.runo.MESSAGE_VIBRATE", String.valueOf(isChecked));
            }
        });

        // The sound-type row has no switch; it only opens the choice dialog. Its label is filled
        // later by updateMessageSoundLabel.
        messageSoundLayout = (RelativeLayout) v.findViewById(R.id.message_sound_layout);
        messageSoundLayout.setOnClickListener(messageSoundTypeClickListener);
        messageSoundText = (TextView) v.findViewById(R.id.choosen_message_sound_text);

        groupInappSoundLayout = (RelativeLayout) v.findViewById(R.id.group_inapp_sound_layout);
        groupInappSoundLayout.setOnClickListener(groupSoundClickListener);
        groupSoundSwitch = (SwitchCompat) v.findViewById(R.id.check_box_group_inapp_sound_status);
        groupSoundSwitch.setChecked(getConfigurationService().getBoolean("com.zalrebex.runo.GROUP_SOUND", true));
        groupSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceHelper.putString("com.zalrebex.runo.GROUP_SOUND", String.valueOf(isChecked));
            }
        });

        groupInappVibrateLayout = (RelativeLayout) v.findViewById(R.id.group_inapp_vibrate_layout);
        groupInappVibrateLayout.setOnClickListener(groupVibrateClickListener);
        groupVibrateSwitch = (SwitchCompat) v.findViewById(R.id.check_box_group_inapp_vibrate_status);
        groupVibrateSwitch.setChecked(getConfigurationService().getBoolean("com.zalrebex.runo.GROUP_VIBRATE", true));
        groupVibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceHelper.putString("com.zalrebex.runo.GROUP_VIBRATE", String.valueOf(isChecked));
            }
        });

        groupSoundLayout = (RelativeLayout) v.findViewById(R.id.group_sound_layout);
        groupSoundLayout.setOnClickListener(groupSoundTypeClickListener);
        groupSoundText = (TextView) v.findViewById(R.id.choosen_groupsound_text);

        callInappSoundLayout = (RelativeLayout) v.findViewById(R.id.call_inapp_sound_layout);
        callInappSoundLayout.setOnClickListener(callSoundClickListener);
        callSoundSwitch = (SwitchCompat) v.findViewById(R.id.check_box_call_inapp_sound_status);
        callSoundSwitch.setChecked(getConfigurationService().getBoolean("com.zalrebex.runo.CALL_SOUND", true));
        callSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceHelper.putString("com.zalrebex.runo.CALL_SOUND", String.valueOf(isChecked));
            }
        });

        callInappVibrateLayout = (RelativeLayout) v.findViewById(R.id.call_inapp_vibrate_layout);
        callInappVibrateLayout.setOnClickListener(callVibrateClickListener);
        callVibrateSwitch = (SwitchCompat) v.findViewById(R.id.check_box_call_inapp_vibrate_status);
        callVibrateSwitch.setChecked(getConfigurationService().getBoolean("com.zalrebex.runo.CALL_VIBRATE", true));
        callVibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceHelper.putString("com.zalrebex.runo.CALL_VIBRATE", String.valueOf(isChecked));
            }
        });

        callSoundLayout = (RelativeLayout) v.findViewById(R.id.call_sound_layout);
        callSoundLayout.setOnClickListener(callSoundTypeClickListener);
        callSoundText = (TextView) v.findViewById(R.id.choosen_callsound_text);

        quickChatDialogLayout = (RelativeLayout) v.findViewById(R.id.show_quick_chat_dialog);
        quickChatDialogLayout.setOnClickListener(quickDialogClickListener);
        quickDialogSwitch = (SwitchCompat) v.findViewById(R.id.check_box_quick_dialog);
        // The inner getBoolean yields the stored value or true, and the outer one returns the
        // stored value or that result. The effective default is therefore true, for example on a
        // first run with nothing stored.
        quickDialogSwitch.setChecked(getConfigurationService().getBoolean(AppConfig.quickChatEnable, getConfigurationService().getBoolean(AppConfig.quickChatEnable, true)));
        quickDialogSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning quick chat on forces the preview on. The preview listener then only
                // stores SHOW_PREVIEW as true, because its coupling runs only when the preview is
                // turned off. Turning quick chat off leaves the preview unchanged.
                if (isChecked) {
                    showPreviewSwitch.setChecked(isChecked);
                }
                PreferenceHelper.putString(AppConfig.quickChatEnable, String.valueOf(isChecked));
                // refreshSettings runs only after the new value is stored, so any settings read
                // during the refresh sees it. Keep this order if the write moves.
                RunoEngine.getInstance().getNotificationService().refreshSettings();
            }
        });

        joinNotificationLayout = (RelativeLayout) v.findViewById(R.id.show_join_notification);
        joinNotificationSwitch = (SwitchCompat) v.findViewById(R.id.check_box_join_notification);

        TextView joinNotificationTextView = (TextView) v.findViewById(R.id.juin_notification_textview);
        // The marquee is set whether or not the join row ends up visible.
        AnimationUtils.setMarquee(joinNotificationTextView);
        // The row, its stored state and both listeners are set up only in this branch. When the
        // flag is false, the row is hidden and no join listeners exist.
        if (joinNotificationAvailable) {
            joinNotificationLayout.setVisibility(View.VISIBLE);
            // The fallback is joinNotificationAvailable, which is always true inside this branch,
            // so an unset value shows as enabled.
            joinNotificationSwitch.setChecked(getConfigurationService().getBoolean(AppConfig.joinPushAction, joinNotificationAvailable));
            joinNotificationLayout.setOnClickListener(joinNotificationClickListener);
            joinNotificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Every state change, from the switch itself or from the row, both stores the
                    // value locally and starts a server request.
                    setJoinNotificationEnabled(isChecked);
                }
            });
        } else {
            joinNotificationLayout.setVisibility(View.GONE);
        }

        resetNotificationLayout = (RelativeLayout) v.findViewById(R.id.reset_notification_layout);
        resetNotificationLayout.setOnClickListener(resetClickListener);

        // The labels are filled only after all three TextViews are found. These calls also
        // initialise the cached *SoundIsDefault flags that the sound-type click listeners pass to
        // the dialog.
        updateCallSoundLabel();
        updateMessageSoundLabel();
        updateGroupSoundLabel();

        // The vendor checks come first, so other devices never read the flag. On matching devices
        // the prompt appears every time the view is created until AUTOSTART_ASK_AGAIN is stored as
        // false.
        if (ZangiApplication.isXiaomi() || ZangiApplication.isHuawei() || ZangiApplication.isMeizu()) {
            if (shouldShowAutostartPrompt()) {
                showAutostartPermissionDialog();
            }
        }

        return v;

    }
    private void updateMessageSoundLabel() {
        // Defaults to false, so with nothing stored the label shows titel_zangi (the app's own
        // sound). updateGroupSoundLabel uses the same default, while updateCallSoundLabel defaults
        // to true, the phone default.
        messageSoundIsDefault = CoreEngine.getInstance().getConfigurationService().getBoolean("com.zalrebex.runo.MESSAGE_SOUND_TYPE", false);
        if (messageSoundIsDefault) {
            messageSoundText.setText(getString(R.string.phone_default_text));
        } else {
            messageSoundText.setText(getString(R.string.titel_zangi));
        }
    }
    private void updateGroupSoundLabel() {
        groupSoundIsDefault = CoreEngine.getInstance().getConfigurationService().getBoolean("com.zalrebex.runo.GROUP_SOUND_TYPE", false);
        if (groupSoundIsDefault) {
            groupSoundText.setText(getString(R.string.phone_default_text));
        } else {
            groupSoundText.setText(getString(R.string.titel_zangi));
        }
    }
    private void updateCallSoundLabel() {
        callSoundIsDefault = CoreEngine.getInstance().getConfigurationService().getBoolean("com.zalrebex.runo.CALL_SOUND_TYPE", true);
        if (callSoundIsDefault) {
            callSoundText.setText(getString(R.string.phone_default_text));
        } else {
            callSoundText.setText(getString(R.string.titel_zangi));
        }
    }

    /**
     * setChecked fires the switch listener when the state changes. That listener already stores
     * the value and, when the preview turns off, also turns quick chat off. The put that follows
     * writes the same text again.
     */
    View.OnClickListener showPreviewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (showPreviewSwitch.isChecked() == true) {
                showPreviewSwitch.setChecked(false);
                PreferenceHelper.putString("com.zalrebex.runo.SHOW_PREVIEW", String.valueOf(false));
            } else {
                showPreviewSwitch.setChecked(true);
                PreferenceHelper.putString("com.zalrebex.runo.SHOW_PREVIEW", String.valueOf(true));
            }
        }
    };

    /**
     * Same toggle pattern as the preview row, for MESSAGE_SOUND. The switch listener stores the
     * new value first, then the put repeats it.
     */
    View.OnClickListener messageSoundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (messageSoundSwitch.isChecked() == true) {
                messageSoundSwitch.setChecked(false);
                PreferenceHelper.putString("com.zalrebex.runo.MESSAGE_SOUND", String.valueOf(false));
            } else {
                messageSoundSwitch.setChecked(true);
                PreferenceHelper.putString("com.zalrebex.runo.MESSAGE_SOUND", String.valueOf(true));
            }
        }
    };

    /**
     * Toggles CHAT_SOUND through the same switch-listener-then-put sequence.
     */
    View.OnClickListener chatSoundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (chatSoundSwitch.isChecked() == true) {
                chatSoundSwitch.setChecked(false);
                PreferenceHelper.putString("com.zalrebex.runo.CHAT_SOUND", String.valueOf(false));
            } else {
                chatSoundSwitch.setChecked(true);
                PreferenceHelper.putString("com.zalrebex.runo.CHAT_SOUND", String.valueOf(true));
            }
        }
    };

    /**
     * Toggles MESSAGE_VIBRATE; the stored value always ends up equal to the new switch state.
     */
    View.OnClickListener messageVibrateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (messageVibrateSwitch.isChecked() == true) {
                messageVibrateSwitch.setChecked(false);
                PreferenceHelper.putString("com.zalrebex.runo.MESSAGE_VIBRATE", String.valueOf(false));
            } else {
                messageVibrateSwitch.setChecked(true);
                PreferenceHelper.putString("com.zalrebex.runo.MESSAGE_VIBRATE", String.valueOf(true));
            }
        }
    };

    /**
     * Passes the cached flag rather than re-reading the store. It is current because both
     * updateMessageSoundLabel and the dialog's selection keep it in step with the stored value.
     */
    View.OnClickListener messageSoundTypeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showSoundTypeDialog(messageSoundIsDefault, R.string.message_sound_text, "com.zalrebex.runo.MESSAGE_SOUND_TYPE");
        }
    };

    /**
     * Toggles GROUP_SOUND with the same pattern as the message rows.
     */
    View.OnClickListener groupSoundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (groupSoundSwitch.isChecked() == true) {
                groupSoundSwitch.setChecked(false);
                PreferenceHelper.putString("com.zalrebex.runo.GROUP_SOUND", String.valueOf(false));
            } else {
                groupSoundSwitch.setChecked(true);
                PreferenceHelper.putString("com.zalrebex.runo.GROUP_SOUND", String.valueOf(true));
            }
        }
    };

    /**
     * Toggles GROUP_VIBRATE; the switch listener runs before the put.
     */
    View.OnClickListener groupVibrateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (groupVibrateSwitch.isChecked() == true) {
                groupVibrateSwitch.setChecked(false);
                PreferenceHelper.putString("com.zalrebex.runo.GROUP_VIBRATE", String.valueOf(false));
            } else {
                groupVibrateSwitch.setChecked(true);
                PreferenceHelper.putString("com.zalrebex.runo.GROUP_VIBRATE", String.valueOf(true));
            }
        }
    };

    /**
     * Uses the group cache and key, which showSoundTypeDialog routes to showGroupSoundDialog.
     */
    View.OnClickListener groupSoundTypeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showSoundTypeDialog(groupSoundIsDefault, R.string.group_sound_text, "com.zalrebex.runo.GROUP_SOUND_TYPE");
        }
    };

    /**
     * Toggles CALL_SOUND with the same pattern.
     */
    View.OnClickListener callSoundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (callSoundSwitch.isChecked() == true) {
                callSoundSwitch.setChecked(false);
                PreferenceHelper.putString("com.zalrebex.runo.CALL_SOUND", String.valueOf(false));
            } else {
                callSoundSwitch.setChecked(true);
                PreferenceHelper.putString("com.zalrebex.runo.CALL_SOUND", String.valueOf(true));
            }
        }
    };

    /**
     * Toggles CALL_VIBRATE with the same pattern.
     */
    View.OnClickListener callVibrateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (callVibrateSwitch.isChecked() == true) {
                callVibrateSwitch.setChecked(false);
                PreferenceHelper.putString("com.zalrebex.runo.CALL_VIBRATE", String.valueOf(false));
            } else {
                callVibrateSwitch.setChecked(true);
                PreferenceHelper.putString("com.zalrebex.runo.CALL_VIBRATE", String.valueOf(true));
            }
        }
    };

    /**
     * Uses the call cache, which defaults to true (phone default). showSoundTypeDialog routes the
     * key to showSoundListDialog.
     */
    View.OnClickListener callSoundTypeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showSoundTypeDialog(callSoundIsDefault, R.string.call_sound_text, "com.zalrebex.runo.CALL_SOUND_TYPE");
        }
    };
    View.OnClickListener quickDialogClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Its setChecked triggers the switch listener, with the preview coupling and a
            // refresh, before the refresh here.
            if (quickDialogSwitch.isChecked() == true) {
                quickDialogSwitch.setChecked(false);
                PreferenceHelper.putString(AppConfig.quickChatEnable, String.valueOf(false));
                RunoEngine.getInstance().getNotificationService().refreshSettings();
            } else {
                quickDialogSwitch.setChecked(true);
                PreferenceHelper.putString(AppConfig.quickChatEnable, String.valueOf(true));
                RunoEngine.getInstance().getNotificationService().refreshSettings();
            }
        }
    };

    /**
     * Attached only when joinNotificationAvailable is true. setChecked fires the switch listener,
     * which calls setJoinNotificationEnabled; the direct call after it runs the same store and
     * background request once more.
     */
    View.OnClickListener joinNotificationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (joinNotificationSwitch.isChecked() == true) {
                joinNotificationSwitch.setChecked(false);
                setJoinNotificationEnabled(false);
            } else {
                joinNotificationSwitch.setChecked(true);
                setJoinNotificationEnabled(true);
            }
        }
    };

    /**
     * Only asks for confirmation; nothing changes until the positive button runs
     * resetConfirmListener.
     */
    View.OnClickListener resetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DialogUtils.showAlert(getContext() ,R.string.titel_zangi, R.string.confirm_reset_settings_text,
                    R.string.reset_button_text, R.string.cancel, resetConfirmListener, resetCancelListener, true);
        }
    };


    DialogInterface.OnClickListener resetConfirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            resetSettingsToDefaults();
        }
    };
    /**
     * The cancel choice leaves every setting as it is.
     */
    DialogInterface.OnClickListener resetCancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

        }
    };
    // Stores the choice locally and sends it to the server in the background
    private void setJoinNotificationEnabled(final boolean enabled) {
        // The local value is written before the request starts, so the screen and the local store
        // reflect the choice even if the server call fails.
        PreferenceHelper.putString(AppConfig.joinPushAction, String.valueOf(enabled));
        // Runs on the app's shared executor via executeOnExecutor, not on the UI thread. The
        // result is not used, and enabled is captured as a final value.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    HttpServiceClient.getInstance().setJoinSetting(enabled);
                } catch (Exception e) {
                    // A failure is only logged. The locally stored value stays as written, and no
                    // retry is made.
                    Logger.error(TAG, "Error" + e.getMessage());
                }
                return null;
            }
        }.executeOnExecutor(ZangiApplication.getMainExecutorService());
    }

    private void resetSettingsToDefaults() {
        // Each setChecked fires that switch's listener when the state actually changes, and the
        // listener stores the same value as the put after it. The defaults here match the
        // fallbacks used when the screen loads: every switch true, message and group sound types
        // false, call sound type true.
        showPreviewSwitch.setChecked(true);
        PreferenceHelper.putString("com.zalrebex.runo.SHOW_PREVIEW", String.valueOf(true));

        chatSoundSwitch.setChecked(true);
        PreferenceHelper.putString("com.zalrebex.runo.CHAT_SOUND", String.valueOf(true));

        messageSoundSwitch.setChecked(true);
        PreferenceHelper.putString("com.zalrebex.runo.MESSAGE_SOUND", String.valueOf(true));

        messageVibrateSwitch.setChecked(true);
        PreferenceHelper.putString("com.zalrebex.runo.MESSAGE_VIBRATE", String.valueOf(true));

        // Sound-type rows have no switch, so the stored value, the cached flag and the label are
        // all set directly. Message and group return to the app's own sound.
        PreferenceHelper.putString("com.zalrebex.runo.MESSAGE_SOUND_TYPE", String.valueOf(false));
        messageSoundIsDefault = false;
        messageSoundText.setText(R.string.titel_zangi);

        groupSoundSwitch.setChecked(true);
        PreferenceHelper.putString("com.zalrebex.runo.GROUP_SOUND", String.valueOf(true));

        groupVibrateSwitch.setChecked(true);
        PreferenceHelper.putString("com.zalrebex.runo.GROUP_VIBRATE", String.valueOf(true));

        PreferenceHelper.putString("com.zalrebex.runo.GROUP_SOUND_TYPE", String.valueOf(false));
        groupSoundIsDefault = false;
        groupSoundText.setText(R.string.titel_zangi);

        callSoundSwitch.setChecked(true);
        PreferenceHelper.putString("com.zalrebex.runo.CALL_SOUND", String.valueOf(true));

        callVibrateSwitch.setChecked(true);
        PreferenceHelper.putString("com.zalrebex.runo.CALL_VIBRATE", String.valueOf(true));

        // The call sound type is the only one whose default is the phone sound, matching the true
        // fallback in updateCallSoundLabel.
        PreferenceHelper.putString("com.zalrebex.runo.CALL_SOUND_TYPE", String.valueOf(true));
        callSoundIsDefault = true;
        callSoundText.setText(R.string.phone_default_text);

        // The preview was set to true earlier, so the quick-dialog listener's forcing of the
        // preview changes nothing. refreshSettings is then called after the stored value is
        // updated.
        quickDialogSwitch.setChecked(true);
        PreferenceHelper.putString(AppConfig.quickChatEnable, String.valueOf(true));
        RunoEngine.getInstance().getNotificationService().refreshSettings();

        // The join setting is reset only where its row is shown.
        if (joinNotificationAvailable) {
            // If the switch was off, setChecked fires its listener, which already stores and sends
            // true. The direct call then repeats the store and the request.
            joinNotificationSwitch.setChecked(true);
            setJoinNotificationEnabled(true);
        }
    }

    /**
     * isDefault is the cached flag for the chosen row, stringResource is the dialog title, and key
     * selects which dialog writes the result.
     */
    private void showSoundTypeDialog(boolean isDefault, int stringResource, String key) {
        String zangiSoundText = getString(R.string.zangi_sound_text);
        String phoneDefaultSoundText = getString(R.string.phone_default_sound_text);
        // first item is the app's own sound, second the phone default
        ArrayList<SoundItem> itemsList = new ArrayList<>();
        // The list order is fixed: index 0 is the app sound, index 1 the phone default. The
        // boolean marks the current choice. For example, with isDefault true the list is [app
        // false, phone true], so the phone item is marked.
        if (isDefault) {
            itemsList.add(new SoundItem(zangiSoundText, false));
            itemsList.add(new SoundItem(phoneDefaultSoundText, true));
        } else {
            itemsList.add(new SoundItem(zangiSoundText, true));
            itemsList.add(new SoundItem(phoneDefaultSoundText, false));
        }
        // Only these three keys open a dialog; any other key shows nothing.
        switch (key) {
            case "com.zalrebex.runo.MESSAGE_SOUND_TYPE" :
                showMessageSoundDialog(itemsList, stringResource);
                break;
            case "com.zalrebex.runo.GROUP_SOUND_TYPE" :
                showGroupSoundDialog(itemsList, stringResource);
                break;
            case "com.zalrebex.runo.CALL_SOUND_TYPE" :
                showSoundListDialog(itemsList, stringResource);
                break;
            default:
                break;
        }
    }

    /**
     * Despite its general name, this dialog writes only CALL_SOUND_TYPE, callSoundIsDefault and
     * callSoundText.
     */
    private void showSoundListDialog(List<SoundItem> soundList, int titleResource) {

        AlertStringListAdapter listAdapter = new AlertStringListAdapter(soundList, getActivity());

        AlertDialog.Builder builder = DialogUtils.createBuilder(getActivity());
        builder.setTitle(titleResource);
        builder.setCancelable(true);
        builder.setAdapter(listAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The index follows the order built in showSoundTypeDialog: 0 stores false (app
                // sound) and any other index stores true (phone default). Picking index 1 while
                // the call type is already true rewrites the same values.
                if (which == 0) {
                    PreferenceHelper.putString("com.zalrebex.runo.CALL_SOUND_TYPE", String.valueOf(false));
                    callSoundIsDefault = false;
                    callSoundText.setText(getString(R.string.titel_zangi));
                } else {
                    PreferenceHelper.putString("com.zalrebex.runo.CALL_SOUND_TYPE", String.valueOf(true));
                    callSoundIsDefault = true;
                    callSoundText.setText(getString(R.string.phone_default_text));
                }
            }
        });
        AlertDialog dialog = builder.create();
        // With both cancel settings on, the back key or a tap outside closes the dialog without
        // storing anything.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Same flow as the call dialog, but for MESSAGE_SOUND_TYPE, messageSoundIsDefault and
     * messageSoundText.
     */
    private void showMessageSoundDialog(List<SoundItem> soundList, int titleResource) {

        AlertStringListAdapter listAdapter = new AlertStringListAdapter(soundList, getActivity());

        AlertDialog.Builder builder = DialogUtils.createBuilder(getActivity());
        builder.setTitle(titleResource);
        builder.setCancelable(true);
        builder.setAdapter(listAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 is the app sound (false) and index 1 the phone default (true). The
                // cached flag is updated, so the next open marks the new choice.
                if (which == 0) {
                    PreferenceHelper.putString("com.zalrebex.runo.MESSAGE_SOUND_TYPE", String.valueOf(false));
                    messageSoundIsDefault = false;
                    messageSoundText.setText(getString(R.string.titel_zangi));
                } else {
                    PreferenceHelper.putString("com.zalrebex.runo.MESSAGE_SOUND_TYPE", String.valueOf(true));
                    messageSoundIsDefault = true;
                    messageSoundText.setText(getString(R.string.phone_default_text));
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Same flow for the group sound type: the key, cached flag and label are all group ones.
     */
    private void showGroupSoundDialog(List<SoundItem> soundList, int titleResource) {

        AlertStringListAdapter listAdapter = new AlertStringListAdapter(soundList, getActivity());

        AlertDialog.Builder builder = DialogUtils.createBuilder(getActivity());
        builder.setTitle(titleResource);
        builder.setCancelable(true);
        builder.setAdapter(listAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Uses the same index mapping as the other two dialogs, so the list order in
                // showSoundTypeDialog must not change independently.
                if (which == 0) {
                    PreferenceHelper.putString("com.zalrebex.runo.GROUP_SOUND_TYPE", String.valueOf(false));
                    groupSoundIsDefault = false;
                    groupSoundText.setText(getString(R.string.titel_zangi));
                } else {
                    PreferenceHelper.putString("com.zalrebex.runo.GROUP_SOUND_TYPE", String.valueOf(true));
                    groupSoundIsDefault = true;
                    groupSoundText.setText(getString(R.string.phone_default_text));
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private boolean shouldShowAutostartPrompt() {
        // Defaults to true, so the prompt shows until saveAutostartDismissal stores false.
        return getConfigurationService().getBoolean("com.zalrebex.runo.AUTOSTART_ASK_AGAIN", true);
    }

    private void showAutostartPermissionDialog() {
        // Returns before inflating if the fragment has no activity, because both the inflater and
        // the dialog need one.
        if (getActivity() == null) {
            return;
        }
        LayoutInflater editInflater = LayoutInflater.from(getActivity());
        // Inflated with a null parent because DialogUtils.showCustomViewDialog hosts the view.
        View dialogView = editInflater.inflate(R.layout.alert_dialog_view, null);
        final Button okButton = (Button) dialogView.findViewById(R.id.ok);
        Button moreButton = (Button) dialogView.findViewById(R.id.learn_more);
        Button turnOnButton = (Button) dialogView.findViewById(R.id.settings);
        final CheckBox dontShowAgain = (CheckBox) dialogView.findViewById(R.id.dont_show_again);

        // Each of the three buttons first persists the opt-out, if the checkbox is ticked, and
        // then closes the dialog through DialogUtils.dismissDialog.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveAutostartDismissal();
                DialogUtils.dismissDialog();
            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveAutostartDismissal();
                DialogUtils.dismissDialog();
                // The help page opens only after the dialog is dismissed.
                openPushNotificationsLink();
            }
        });

        turnOnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveAutostartDismissal();
                DialogUtils.dismissDialog();
                // open the vendor's autostart permission screen
                try {
                    // Uses the same device checks as onCreateView to pick an explicit settings
                    // component. If that component is missing or cannot be started, the exception
                    // is caught and only logged.
                    if (ZangiApplication.isXiaomi()) {
                        Intent intent = new Intent();
                        intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
                        getActivity().startActivity(intent);
                    } else if (ZangiApplication.isHuawei()) {
                        Intent intent = new Intent();
                        intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
                        getActivity().startActivity(intent);
                    } else if (ZangiApplication.isMeizu()) {
                        Intent intent = new Intent();
                        intent.setClassName("com.meizu.safe", "com.meizu.safe.powerui.PowerAppPermissionActivity");
                        getActivity().startActivity(intent);
                    }
                } catch (Exception ex) {
                    Logger.error(TAG, "Couldnt open autostart permission Activity" + ex.toString());
                }
            }
        });

        dontShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only records the state; nothing is stored until a button is pressed.
                dontShowAutostartAgain = isChecked;
            }
        });

        // Stays empty if no check matches. onCreateView only calls this method after one of the
        // checks has passed.
        String brand = "";
        if (ZangiApplication.isXiaomi()) {
            brand = "Xiaomi";
        } else if (ZangiApplication.isHuawei()) {
            brand = "Huawei";
        } else if (ZangiApplication.isMeizu()) {
            brand = "Meizu";
        }
        // The brand is inserted into the format placeholder of the autostart_perm_message
        // resource.
        String message = String.format(getResources().getString(R.string.autostart_perm_message), brand);

        DialogUtils.showCustomViewDialog(getActivity(), R.string.autostart_perm_title, message, dialogView, true);
    }

    private void openPushNotificationsLink() {
        // The value "default" means no app language was chosen, so the device locale's language
        // code is used instead.
        String language = RunoEngine.getInstance().getConfigurationService().getString(AppConfig.languageCode, "default");
        if (language.equals("default")) {
            language = Locale.getDefault().getLanguage();
        }
        // fall back to English when the language has no page
        try {
            // The language is kept only if it appears in the language_cod array. For example, a
            // code missing from that array becomes "en". If the array cannot be read, the
            // exception is logged and "en" is used as well.
            ArrayList<String> helpLanguages = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.language_cod)));
            if (!helpLanguages.contains(language)) {
                language = "en";
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
            language = "en";
        }
        String link ="/android-push-notifications/";
        // The URI is application_link, then the fixed path segment, then the resolved language
        // code, so each language has its own help page.
        Uri uri = Uri.parse(getString(R.string.application_link) + link + language);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    private void saveAutostartDismissal() {
        // Writes only when the box is ticked, storing false so shouldShowAutostartPrompt returns
        // false from then on. If the box is left unticked, nothing is stored and the prompt
        // returns the next time the view is created.
        if (dontShowAutostartAgain)
            getConfigurationService().putBoolean("com.zalrebex.runo.AUTOSTART_ASK_AGAIN", !dontShowAutostartAgain, true);
    }
}
