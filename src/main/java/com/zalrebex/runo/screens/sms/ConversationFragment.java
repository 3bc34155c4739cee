/*
 * Runs one chat screen. It hosts a MessageListFragment fed by a ConversationAdapter, and an input
 * bar that sends text, voice clips recorded by press-and-drag, media, stickers and locations, with
 * bottom panels sized to the measured soft-keyboard height. initChat is the central path: it
 * releases the broadcast receivers, takes the current conversation from the messaging service, and
 * submits MessageLoader and HistoryLoader to the shared executor. HistoryLoader then posts
 * onHistoryLoaded, which wires the buttons, adds the side chat list and registers the receivers
 * again. The conversation field is read almost everywhere and replaced through setConversation,
 * which saves the old draft and loads the new one.
 */
package com.zalrebex.runo.screens.sms;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrebex.runo.AbstractZangiActivity;
import com.zalrebex.runo.MainZangiActivity;
import com.zalrebex.runo.R;
import com.zalrebex.runo.RunoEngine;
import com.zalrebex.runo.ZangiMainApplication;
import com.zalrebex.runo.adapter.BottomSheetAdapter;
import com.zalrebex.runo.adapter.ContactNumbersAdapter;
import com.zalrebex.runo.adapter.ConversationAdapter;
import com.zalrebex.runo.adapter.FilterableContactsAdapter;
import com.zalrebex.runo.callbacks.BottomSheetListener;
import com.zalrebex.runo.listeners.ChatHistoryListener;
import com.zalrebex.runo.callbacks.ClickCallback;
import com.zalrebex.runo.callbacks.FilteredListListener;
import com.zalrebex.runo.callbacks.MediaSelection;
import com.zalrebex.runo.listeners.SelectionListener;
import com.zalrebex.runo.events.recording.RecordingEvents;
import com.zalrebex.runo.fragments.MessageListFragment;
import com.zalrebex.runo.html.HtmlImageGetter;
import com.zalrebex.runo.launcher.ChatLauncher;
import com.zalrebex.runo.screens.CallingFragmentActivity;
import com.zalrebex.runo.screens.ConversationActivity;
import com.zalrebex.runo.screens.HomeActivity;
import com.zalrebex.runo.screens.ScreenFragment;
import com.zalrebex.runo.screens.common.ContactsPickerFragment;
import com.zalrebex.runo.screens.common.OptionsBottomSheet;
import com.zalrebex.runo.screens.phone.PhoneCallState;
import com.zalrebex.runo.screens.shared.SharedScreenFragment;
import com.zalrebex.runo.screens.sms.gallery.GalleryFragment;
import com.zalrebex.runo.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.runo.screens.sms.gallery.model.VideoEntry;
import com.zalrebex.runo.screens.sms.gallery.enums.GalleryDestination;
import com.zalrebex.runo.utils.AnimationUtils;
import com.zalrebex.runo.utils.ChatTextUtils;
import com.zalrebex.runo.utils.MessageContentRenderer;
import com.zalrebex.runo.utils.DateTimeUtils;
import com.zalrebex.runo.utils.DateUtils;
import com.zalrebex.runo.utils.DialogUtils;
import com.zalrebex.runo.utils.DimenUtils;
import com.zalrebex.runo.utils.Utils;
import com.zalrebex.runo.utils.ViewUtils;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.enums.SearchType;
import com.zalrebex.zangi.core.events.ZangiEventArgs;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.recent.RecentItem;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.GroupChatInfo;
import com.zalrebex.zangi.core.model.sms.GroupMember;
import com.zalrebex.zangi.core.model.sms.InstantMessage;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.http.HttpServiceClient;
import com.zalrebex.zangi.core.http.MessagingService;
import com.zalrebex.zangi.core.http.ContactNameUtils;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.utils.Constants;
import com.zalrebex.zangi.core.utils.ContactLoader;
import com.zalrebex.zangi.core.d.AppConfig;
import com.zalrebex.zangi.core.d.ContactNameFormatter;
import com.zalrebex.zangi.core.d.FileTypeUtils;
import com.zalrebex.zangi.core.utils.GalleryItem;
import com.zalrebex.zangi.core.d.Logger;
import com.zalrebex.zangi.core.d.NamedTimer;
import com.zalrebex.zangi.core.utils.media.MediaProcessState;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import shared.ui.actionscontentview.ActionsContentView;

public class ConversationFragment extends ScreenFragment implements SelectionListener, ConversationActivity.ChatScreenListener,
        GalleryFragment.GalleryCallbacks, VoiceRecordFragment.VoiceRecordCallbacks, ActionsContentView.OnActionsContentListener {
    /**
     * Static, so it is shared by every instance of the fragment; initChat resets it, and it is
     * read only to log the elapsed milliseconds at resume, message load and history load.
     */
    static long startTime = System.currentTimeMillis();
    /**
     * Supplied by the hosting activity through setActivityCallbacks; the title, the status line
     * and the header view all go through it, and most uses check it for null first.
     */
    private ConversationActivity.ActivityCallbacks activityCallbacks;
    private ActionsContentView actionsView;
    /**
     * Soft-keyboard height in pixels. It comes from the layout listener when the keyboard is
     * measured, from loadKeyboardHeight (stored value, at least 150dp), or from the landscape
     * formula in applyOrientation. onDestroy stores it, and it sets the height of the bottom panel
     * container.
     */
    private int keyboardHeight;
    private RelativeLayout messageListLayout;
    private ImageView scrollToBottomButton;
    private ImageView sendButton;
    private ImageView voiceButton;
    private ImageView menuButton;
    private TextView recordTimerText;
    private ImageView recordMicIcon;
    private View emptyView;
    /**
     * Shared by animateSendButton and scaleView. animateSendButton cancels whatever animator is
     * held here before starting its own, so a send-button toggle interrupts a running voice-button
     * scale.
     */
    private ObjectAnimator currentAnimator;
    private RelativeLayout emptyPersonalInfoLayout;
    private ImageView emotionsButton;
    private ImageView transferButton;
    private ImageView galleryButton;
    private ImageView takePhotoButton;
    private ImageView locationButton;
    private TextView newMessageInfoText;
    private View messageSendingLayout;
    private LinearLayout groupLayout;
    private RelativeLayout bottomViewContainer;
    private RelativeLayout mainLayout;
    private RelativeLayout progressLayout;
    private View rootView;
    private ImageView incrementingBox;
    private RelativeLayout incrementingBoxAnimation;
    private View bottomRecordContainer;
    private View menuButtonContainer;
    /**
     * Open conversation, replaced through setConversation so that drafts are saved and loaded;
     * zangiConversationReceiver and updateBackground assign it directly and skip that step.
     */
    private Conversation conversation;
    private TextView storedInfoText;
    private RelativeLayout emptyConvInfoLayout;
    /**
     * Read once in onCreateView from configuration, default true; every panel, close and cancel
     * sound is played only when it is set.
     */
    private boolean chatSoundEnabled;
    /**
     * Created on each onResume and cancelled and nulled in onPause, so onPause relies on onResume
     * having run first.
     */
    private NamedTimer chatReadTimer;
    private ImageView backgroundImage;
    /**
     * Created lazily by startTypingTimer and cancelled in onDetach. The one timer handles both the
     * other side's typing notices and this side's outgoing typing state.
     */
    private NamedTimer typingTimer;
    private MenuItem callMenuItem;
    private MenuItem searchMenuItem;
    private MenuItem addContactMenuItem;
    private MenuItem arrowUpItem;
    private MenuItem arrowDownItem;
    private ProgressBar progressBar;
    private RelativeLayout centralContainer;
    private RelativeLayout sendTextContainer;
    private ConversationAdapter conversationAdapter;
    /**
     * Null until a number has been checked; validateNumber sets VALID or INVALID. showBottomView
     * and sendSelectedMedia do nothing unless it is VALID, and checkContactState shows an alert
     * when it is null or INVALID.
     */
    private ContactState contactState;
    /**
     * Built on the main thread by loadGroupMembers from (name, "+number") pairs and used to filter
     * the member list while searching by contact.
     */
    private FilterableContactsAdapter contactsAdapter;
    /**
     * Exists only while the search action view is expanded: it is created on expand and cancelled
     * and nulled on collapse, which is why every use checks it for null.
     */
    private MessageSearch searchHelper;
    /**
     * Set by startDrag: the voice button's starting translation, half its measured width (used to
     * turn a touch x into a translation), and the 150dp distance at which a drag cancels the
     * recording.
     */
    private float dragOriginX;
    private float dragHalfWidth;
    private float dragCancelDistance;
    /**
     * True from the press on the voice button until endDrag; onDrag ignores move events while it
     * is false.
     */
    private boolean dragging;
    /**
     * Set by the first move event of a drag; endDrag then animates the button back to its origin
     * before shrinking it, instead of only shrinking it.
     */
    private boolean dragMoved;
    /**
     * Fragment now shown in the bottom holder; showBottomView hides it before showing the next
     * one, so only one panel fragment is visible at a time.
     */
    private Fragment bottomFragment;
    /**
     * Last type passed to showBottomView. It decides whether a call is a same-type toggle and
     * which button icon to reset; sheet types such as CAMERA are stored here too.
     */
    private BottomViewType bottomViewType;
    /**
     * Set to the GalleryFragment when the gallery panel is created; sendSelectedMedia reads its
     * selection and clears it after sending.
     */
    private MediaSelection mediaSelection;
    /**
     * Tells togglePanel what to show in place of the attachment row when it collapses the row
     * while a bottom view is visible.
     */
    private PanelAction panelAction;

    //Animations
    private Animation openMenuRotate;
    private Animation closeMenuRotate;
    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;
    private Animation slideInAnimation;
    private Animation slideOutAnimation;

    /**
     * Id of the message being edited; sendEditedMessage looks it up, and editMode chooses between
     * sendEditedMessage and sendInputText in sendMessage.
     */
    private String editMessageId;
    private boolean editMode;
    private TextView autoMessageText;
    private RelativeLayout editMessageContainer;
    private OptionsBottomSheet optionsSheet;
    private SearchView searchView;
    private SearchView.SearchAutoComplete searchText;
    /**
     * (name, "+number") pair picked in the member filter list. When the name is empty, the number
     * is shown after "From: " instead.
     */
    private Pair<String, String> searchSelection;
    /**
     * Milliseconds of the date picked in the date search; onResultsLoaded formats it for the query
     * field.
     */
    private Long selectedDate;
    /**
     * Coloured text placed after fromPrefix in the query field once results load for a contact or
     * date search.
     */
    private Spannable searchSuffix;
    private LinearLayout searchByLayout;
    private LinearLayout searchByContact;
    private LinearLayout searchByDate;
    private ListView contactFilterList;
    public EditText messageInput;
    public TextView groupText;
    MessageListFragment messageListFragment;
    /**
     * Unread count loaded by MessageLoader; more than 50 makes the first load wider than the usual
     * 50 messages.
     */
    int chatMessageCount;
    private final String logTag = ConversationFragment.class.getCanonicalName();
    /**
     * True while the soft keyboard is taken to be up; set by showKeyboard and the input touch
     * listener, cleared by removeKeyboardListener and the EMOTIONS case of showBottomView.
     */
    public boolean keyboardOpen = false;
    /**
     * False below Jelly Bean. When true the layout with the ActionsContentView and the side chat
     * list is used; actionsView, messageListLayout and chatHistoryFragment only get values in that
     * case.
     */
    boolean actionsEnabled = true;
    Thread loaderThread = null;
    /**
     * Positive button of the full-memory alert; it opens the system internal storage settings
     * screen.
     */
    DialogInterface.OnClickListener storageSettingsListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            startActivityForResult(new Intent("android.settings.INTERNAL_STORAGE_SETTINGS"), 0);
        }
    };
    /**
     * While true, setCallMenuVisible and setAddContactVisible hide their items whatever argument
     * they get.
     */
    boolean searchActive = false;
    /**
     * Read from resources in onCreateView; onDrag combines it with leftAligned by XOR, so a
     * mirrored layout in an RTL locale drags the same way as the plain layout.
     */
    boolean rtlLayout = false;
    ClickableSpan emptyClickSpan = new ClickableSpan() {
        @Override
        public void onClick(View view) {
        }
    };
    /**
     * Wanted visibility of the search, call and add-contact items, kept because the menu items may
     * not exist yet; onCreateOptionsMenu and onActivityCreated apply it again.
     */
    private boolean searchVisible = false;
    private boolean callVisible = false;
    private boolean addContactVisible = false;
    /**
     * Passed to setHasOptionsMenu in onCreate, so setOptionsMenuEnabled takes effect only if
     * called before onCreate.
     */
    private boolean hasOptionsMenu = true;
    /**
     * Starts true. setPendingClose(false) makes the next onResume close the panel through
     * togglePanel, and closePanels hides a visible bottom view only while it is true; closePanels
     * sets it back to true each time.
     */
    private boolean pendingClose = true;
    /**
     * Background path applied last; a CUSTOM_BG path different from this one forces a reload in
     * updateBackground.
     */
    private String previousBackground = "";
    /**
     * Starts at -1, which is neither VISIBLE nor GONE, so the first setSendButtonVisible call
     * always animates.
     */
    private int sendButtonVisibility = -1;
    private BroadcastReceiver messageUpdateReceiver = null;
    private BroadcastReceiver messageReplaceReceiver = null;
    private BroadcastReceiver downloadReceiver = null;
    private BroadcastReceiver editDeleteReceiver = null;
    private BroadcastReceiver messageSendReceiver = null;
    private BroadcastReceiver messagesReceivedReceiver = null;
    private BroadcastReceiver callPhoneReceiver = null;
    private BroadcastReceiver newConversationReceiver = null;
    private BroadcastReceiver contactListReceiver = null;
    private BroadcastReceiver profilePictureReceiver = null;
    private BroadcastReceiver loginReceiver = null;
    private BroadcastReceiver notZangiReceiver = null;
    private BroadcastReceiver instMessageReceiver = null;
    private BroadcastReceiver seenReceiver = null;
    private BroadcastReceiver voiceUpdateReceiver = null;
    private BroadcastReceiver mediaConvertReceiver = null;
    private BroadcastReceiver fullMemoryReceiver = null;
    private BroadcastReceiver groupChatReceiver = null;
    private BroadcastReceiver registrationReceiver = null;
    private BroadcastReceiver voiceRecordingReceiver = null;
    private BroadcastReceiver zangiConversationReceiver = null;
    private BroadcastReceiver transferIdReceiver = null;
    private BroadcastReceiver stickerDownloadReceiver = null;
    /**
     * True between registerReceivers and unregisterReceivers, so the set is released only once.
     */
    private boolean receiversRegistered = false;
    /**
     * Side chat list, added once by onHistoryLoaded when actionsEnabled; refreshSearchAdapter and
     * refreshAfterSend fill it.
     */
    private ChatHistoryFragment chatHistoryFragment = null;
    /**
     * Time the "typing" state was last sent, or -1 when none is pending. The input watcher sends
     * only while it is negative, so one notice goes out per burst, and the typing timer sends "not
     * typing" 1s later and resets it.
     */
    private long lastSendTime = -1L;
    /**
     * Time of the other side's last typing notice, or -1. A notice with value 0 sets it 5s in the
     * past so the next timer tick clears the typing status at once.
     */
    private long lastTypingTime = -1L;
    /**
     * Message id taken from the SCROLL_TO_MESSAGE extra of the activity intent, or -1 when there
     * is none.
     */
    private long scrollToMessageId = -1L;
    /**
     * False when a scroll target came with the intent; loadMessages then loads the messages around
     * that target once and sets it back to true.
     */
    private boolean initialLoad = true;
    /**
     * Configuration flag CHAT_LIST_LEFT, stored by the assignment in onCreateView; it picks the
     * mirrored layout and reverses the voice drag direction.
     */
    private boolean leftAligned = false;
    /**
     * True while the attachment-button row is expanded; togglePanel flips it and closeMenu clears
     * it without animation.
     */
    private boolean panelOpen = false;
    /**
     * Set false before the keyboard listener is added and true once a keyboard-sized gap is
     * measured; a later zero gap then counts as the keyboard closing.
     */
    private boolean keyboardVisible = true;
    private boolean autoMessageOn = false;
    private Timer scheduler = null;
    private int typingIntervalMs = 1000;
    /**
     * MESSAGE by default; the contact and date buttons switch it, and cancelling the date picker
     * or collapsing search resets it.
     */
    private SearchType searchMode = SearchType.MESSAGE;
    boolean extraFlag = false;
    /**
     * Reused each time results load: a white colour span is applied and it is set as the query
     * text, ahead of the selection suffix.
     */
    private Spannable fromPrefix = new SpannableString("From: ");

    /**
     * Starts a search by group member: the chooser strip slides away, the member list appears, and
     * the hint asks for a contact. onQueryTextChange then filters that list as the user types.
     */
    private View.OnClickListener contactClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideSearchByLayout();
            searchMode = SearchType.CONTACTS;
            contactFilterList.setVisibility(View.VISIBLE);
            ChatTextUtils.setSearchHint(searchView, getResources().getString(R.string.select_contact), getResources().getColor(R.color.color_white_50p));
        }
    };

    /**
     * Starts a search by date with a picker set to today. The positive button gets the "jump to
     * date" label and the dialog itself as its listener, so DatePickerDialog reports the pick to
     * dateSetListener as it does by default.
     */
    private View.OnClickListener dateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            searchMode = SearchType.DATE;
            final Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            DatePickerDialog dialog = new DatePickerDialog(getContext(), R.style.DatePickerDialogStyle, dateSetListener, year, month, day);
            dialog.setButton(DatePickerDialog.BUTTON_POSITIVE, getResources().getString(R.string.jump_to_date), dialog);
            dialog.setOnShowListener(dateShowListener);
            ChatTextUtils.setSearchHint(searchView, getResources().getString(R.string.select_date), getResources().getColor(R.color.color_white_50p));
            dialog.setOnCancelListener(dateCancelListener);
            dialog.show();
        }
    };

    /**
     * The second value is the "+number" string built in loadGroupMembers; substring(1) drops the
     * plus, so "+15551234" is searched as "15551234", and true makes it a full search in contact
     * mode.
     */
    private FilteredListListener contactFilterListener = new FilteredListListener() {
        @Override
        public void onItemSelected(Pair<String, String> selection) {
            if (searchHelper == null) {
                return;
            }
            searchSelection = selection;
            String value = searchSelection.second;
            contactFilterList.setVisibility(View.GONE);
            searchHelper.setSearchKey(value.substring(1, value.length()), true, searchMode);
        }
    };

    /**
     * The date is read from the picker view, not the callback arguments. Only year, month and day
     * are set, so the time of day stays the current time.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            hideSearchByLayout();
            Calendar newDate = Calendar.getInstance();

            newDate.set(Calendar.YEAR, view.getYear());
            newDate.set(Calendar.MONTH, view.getMonth());
            newDate.set(Calendar.DAY_OF_MONTH, view.getDayOfMonth());

            selectedDate = newDate.getTimeInMillis();
            if (searchHelper != null) {
                searchHelper.setSearchKey(String.valueOf(selectedDate), true, searchMode);
            }
        }
    };

    /**
     * Cancelling the picker returns search to plain message text and restores the default hint.
     */
    private DialogInterface.OnCancelListener dateCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            searchMode = SearchType.MESSAGE;
            ChatTextUtils.setSearchHint(searchView, getResources().getString(R.string.search), getResources().getColor(R.color.color_white_50p));
        }
    };

    /**
     * Waits 300ms after the dialog shows, then hides the keyboard opened for the search field.
     */
    private DialogInterface.OnShowListener dateShowListener = new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialog) {
            ZangiApplication.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideKeyboard(searchText);
                }
            }, 300L);
        }
    };

    /**
     * Main-looper handler; background loaders post their UI work through it, and MessageLoader and
     * HistoryLoader post to the front of its queue.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message inputMessage) {
            if (inputMessage.what == 1) {
                post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

            super.handleMessage(inputMessage);
        }
    };

    /**
     * Returns true for every action, so the IME's own handling is consumed; only the send action
     * sends anything.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                // Kind 0 is typed text; the other arguments are not read for this kind.
                sendMessage(0, null, "", 0, "", "", 0D, 0D);
            }
            return true;
        }
    };

    /**
     * The contact picker reports either a typed number (String) or a contact id (Long);
     * onContactPicked tells them apart.
     */
    private ClickCallback contactClickCallback = new ClickCallback() {
        @Override
        public void onItemClicked(Object item) {
            onContactPicked(item);
            Logger.info(logTag, "ClickCallBacksObj = " + item);
        }
    };

    private TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {
        }

        @Override
        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
        }

        // Text past 15000 characters is cut back: a 15003-character paste becomes the first 15000
        // characters with the cursor at the end and a toast. setText calls this watcher again with
        // exactly 15000 characters, which takes the else branch.
        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            if (messageInput.getText().toString().length() > 15000) {
                messageInput.setText(messageInput.getText().toString().substring(0, 15000));
                messageInput.setSelection(messageInput.getText().toString().length());
                Toast.makeText(getContext(), getResources().getString(R.string.character_limit), Toast.LENGTH_SHORT).show();
            } else {
                // notify the other side that the user started typing
                if (messageInput.getText().toString().length() > 0 && conversation != null && !conversation.isPersonal()
                        && conversation.getJid() != null && conversation.getJid().length() > 0 && lastSendTime < 0L
                        && RunoEngine.getInstance().getBlockService().getBlockedNumber(conversation.getE164Number()) == null) {
                    getMessagingService().sendTypingState(true);
                    startTypingTimer();
                    lastSendTime = System.currentTimeMillis();
                }
                // Non-empty text shows the send button; empty text hides it, except during an
                // active call session, when it stays visible.
                if (sequence.length() > 0) {
                    setSendButtonVisible(true);
                } else if (!CallSession.hasActiveSession()) {
                    setSendButtonVisible(false);
                }
            }
        }
    };

    /**
     * Set when a drag passes the cancel distance, and reset by startDrag. On release it is passed
     * to finishVoiceRecording as sendGalleryItems, where true deletes the recording instead of
     * sending it.
     */
    private boolean pendingSend = false;
    /**
     * 30-minute countdown (1,800,000 ms) ticking each second; the label shows the elapsed time
     * rather than the time left.
     */
    private CountDownTimer recordTimer = null;
    private ObjectAnimator micAnimator = null;

    /**
     * A press on the input stops the side-list swipe so typing gestures don't slide it, and
     * switches the bottom view to the keyboard. It returns false so the EditText still gets the
     * touch.
     */
    private View.OnTouchListener inputTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (actionsView != null) {
                        actionsView.setSwipingEnabled(false);
                    }
                    showBottomView(bottomViewContainer, BottomViewType.KEYBOARD);
                    keyboardOpen = true;
                    break;
                case MotionEvent.ACTION_UP:
                    if (actionsView != null) {
                        actionsView.setSwipingEnabled(true);
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    };

    // tracks the soft keyboard height through the visible display frame
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Runs only while attached, since it needs the activity's window manager.
            if (isAdded()) {
                Rect rect = new Rect();
                rootView.getWindowVisibleDisplayFrame(rect);
                // Gap = root height − bottom of the visible frame − navigation bar. Example: root
                // 1920, visible bottom 1100, no bar → 820 px, which counts as a keyboard because
                // it is at least 150dp; a new value resizes the bottom container.
                int height = rootView.getRootView().getHeight() - rect.bottom
                        - getNavigationBarHeight(getActivity().getWindowManager());
                if (height >= DimenUtils.dpToPx(150)) {
                    keyboardVisible = true;
                    if (height != keyboardHeight) {
                        keyboardHeight = height;
                        setBottomContainerHeight(keyboardHeight);
                        Logger.info(logTag, "KEYBOARD HEIGHT = " + height);
                    }
                }
                // A zero gap after a keyboard was seen means it closed: a KEYBOARD bottom view is
                // dropped and the listener removes itself, which also clears keyboardOpen.
                if (height == 0 && keyboardVisible) {
                    if (bottomViewType == BottomViewType.KEYBOARD) {
                        showBottomView(bottomViewContainer, BottomViewType.HIDE_ALL);
                    }
                    removeKeyboardListener();
                }
            }
        }
    };

    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            togglePanel();
        }
    };

    /**
     * INITIAL_BG until the first updateBackground, which then applies the default or plain
     * background directly instead of through BackgroundLoader.
     */
    private BackgroundType backgroundType = BackgroundType.INITIAL_BG;

    /**
     * Flips autoMessageOn; the label shows the action the next tap will perform.
     */
    private View.OnClickListener autoMessageToggle = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (autoMessageOn) {
                autoMessageOn = false;
                stopAutoMessages();
                autoMessageText.setText("AMSG_ON");
            } else {
                autoMessageOn = true;
                startAutoMessages();
                autoMessageText.setText("AMSG_OFF");
            }
        }
    };

    /**
     * When true, the next conversation change skips saving the old conversation's draft once and
     * then resets. It is set after initAdapter and after the side list saves the draft itself, so
     * that draft is not saved twice.
     */
    private boolean skipIncompleteSave = false;

    /**
     * Below Jelly Bean the side-list layout is turned off for this instance before any view is
     * built.
     */
    public ConversationFragment() {
        setScreenCategory(FragmentCategory.CONVERSATION_T);
        setScreenName(logTag);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            actionsEnabled = false;
        }
    }

    public Conversation getConversation() {
        return conversation;
    }

    public void setEditMessageId(String editMessageId) {
        this.editMessageId = editMessageId;
    }

    /**
     * Collapses or expands the attachment row. On collapse with a bottom view visible, panelAction
     * picks the replacement: keyboard, emotions, or gallery for CLOSE; with none visible only the
     * close sound plays. Expanding is refused for a blocked number, and otherwise picks the action
     * to use on the next collapse and opens the gallery.
     */
    private void togglePanel() {
        if (panelOpen) {
            if (isBottomVisible()) {
                switch (panelAction) {
                    case OPEN_KEYBOARD:
                        keyboardVisible = false;
                        addKeyboardListener();
                        showBottomView(bottomViewContainer, BottomViewType.KEYBOARD);
                        showKeyboard(messageInput);
                        break;
                    case OPEN_EMOTIONS:
                        showBottomView(bottomViewContainer, BottomViewType.EMOTIONS);
                        if (!conversation.isNewChat()) {
                            messageInput.requestFocus();
                        }
                        break;
                    case CLOSE:
                        showBottomView(bottomViewContainer, BottomViewType.GALLERY);
                        break;
                    default:
                        break;
                }
            } else if (chatSoundEnabled) {
                RunoEngine.getInstance().getSoundService().prepareClosePanelSound(R.raw.close_panel);
                RunoEngine.getInstance().getSoundService().playClosePanelSound();
            }

            panelOpen = !panelOpen;
            // The menu button stays disabled until the rotation ends, so a second tap cannot start
            // a toggle halfway through the animation.
            menuButton.setEnabled(false);
            openMenuRotate.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Undoes the 38dp height set when the row was expanded, so the input grows
                    // with its text again.
                    ViewGroup.LayoutParams lp = sendTextContainer.getLayoutParams();
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    sendTextContainer.setLayoutParams(lp);
                    menuButton.setEnabled(true);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            menuButton.startAnimation(openMenuRotate);
            sendTextContainer.startAnimation(fadeInAnimation);
            menuButtonContainer.startAnimation(slideInAnimation);
            menuButtonContainer.setVisibility(View.GONE);
        } else if (isSendAllowed(conversation.getE164Number())) {
            if (isBottomVisible()) {
                // Only a visible bottom panel leads to OPEN_EMOTIONS; both the keyboard-open and
                // idle cases lead to OPEN_KEYBOARD.
                panelAction = PanelAction.OPEN_EMOTIONS;
            } else if (keyboardOpen) {
                panelAction = PanelAction.OPEN_KEYBOARD;
            } else {
                panelAction = PanelAction.OPEN_KEYBOARD;
            }

            // A multi-line input is pinned to 38dp while the row covers it; the collapse
            // animation's end listener restores WRAP_CONTENT.
            if (messageInput.getLineCount() > 1) {
                ViewGroup.LayoutParams lp = sendTextContainer.getLayoutParams();
                lp.height = DimenUtils.dpToPx(38);
                sendTextContainer.setLayoutParams(lp);
            }

            panelOpen = !panelOpen;
            menuButtonContainer.setVisibility(View.VISIBLE);
            slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    menuButton.setEnabled(true);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            menuButton.startAnimation(closeMenuRotate);
            menuButtonContainer.startAnimation(slideOutAnimation);
            sendTextContainer.startAnimation(fadeOutAnimation);
            showBottomView(bottomViewContainer, BottomViewType.GALLERY);
            messageInput.clearFocus();
            // Opening the attachment row leaves edit mode and redraws the rows so no message stays
            // marked as being edited.
            if (editMode) {
                setEditMode(false);
                conversationAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * After a 300ms delay, slides the "search by" strip down by its own height over 200ms; it
     * becomes visible when the slide starts.
     */
    private void showSearchByLayout() {
        searchByLayout.animate()
                .setDuration(200)
                .setStartDelay(300)
                .translationY(searchByLayout.getHeight())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        searchByLayout.setVisibility(View.VISIBLE);
                    }
                })
                .start();
    }

    /**
     * Slides the strip back to its resting position over 150ms and makes it invisible at the end.
     */
    private void hideSearchByLayout() {
        searchByLayout.animate()
                .setDuration(150)
                .translationY(0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationStart(animation);
                        searchByLayout.setVisibility(View.INVISIBLE);
                    }
                })
                .start();
    }

    @Override
    public void onVoiceRecordUpdated() {
        conversationAdapter.updatePlayItems();
    }

    @Override
    public void onVoiceRecorded(String resultPath, long voiceDuration) {
        conversationAdapter.updatePlayItems();
        if (resultPath != null && !resultPath.isEmpty()) {
            sendMessage(2, null, resultPath, (int) voiceDuration, "" + System.currentTimeMillis(), "", 0D, 0D);
        }
    }

    /**
     * Returns this as the ChatScreenListener so the activity can keep the listener from the same
     * call.
     */
    public ConversationActivity.ChatScreenListener setActivityCallbacks(ConversationActivity.ActivityCallbacks callbacks) {
        activityCallbacks = callbacks;
        return this;
    }

    public void setOptionsMenuEnabled(boolean flag) {
        this.hasOptionsMenu = flag;
    }

    @Override
    public boolean handleBackPressed() {
        boolean getBack;
        if (actionsView != null && actionsView.isActionsShown()) {
            actionsView.toggleActions();
            getBack = true;
        } else {
            getBack = false;
        }
        return getBack;
    }

    public Long getConversationId() {
        return conversation != null ? conversation.getConversationId() : null;
    }

    public String getConversationJid() {
        return conversation != null ? conversation.getJid() : null;
    }

    /**
     * The call item is hidden for group and personal chats and during search, whatever is asked.
     * Once the item exists, conversation must not be null.
     */
    void setCallMenuVisible(boolean visible) {
        if (callMenuItem != null) {
            if (!searchActive && !conversation.isGroup() && !conversation.isPersonal()) {
                callMenuItem.setVisible(visible);
            } else {
                callMenuItem.setVisible(false);
            }
        }
    }

    void setSearchMenuVisible(boolean visible) {
        if (searchMenuItem != null) {
            searchMenuItem.setVisible(visible);
        }
    }

    /**
     * Same rules as the call item: hidden for group and personal chats and during search.
     */
    void setAddContactVisible(boolean visible) {
        if (addContactMenuItem != null) {
            if (!searchActive && !conversation.isGroup() && !conversation.isPersonal()) {
                addContactMenuItem.setVisible(visible);
            } else {
                addContactMenuItem.setVisible(false);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setCallMenuVisible(callVisible);
        setAddContactVisible(addContactVisible);
        setSearchMenuVisible(searchVisible);
    }

    /**
     * Expects the menu items to exist, as it is called from the expand and collapse listeners. For
     * groups it also shows or hides the "search by" strip and hides the member list on exit.
     */
    private void setSearchActive(boolean searchActive) {
        this.searchActive = searchActive;

        if (searchActive) {
            callMenuItem.setVisible(false);
            addContactMenuItem.setVisible(false);
            arrowUpItem.setVisible(true);
            arrowDownItem.setVisible(true);
            if (conversation.isGroup()) {
                showSearchByLayout();
            }
        } else {
            arrowUpItem.setVisible(false);
            arrowDownItem.setVisible(false);
            setCallMenuVisible(callVisible);
            setAddContactVisible(addContactVisible);
            if (conversation.isGroup()) {
                hideSearchByLayout();
                contactFilterList.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        if (menu != null) {
            callMenuItem = menu.findItem(R.id.contact_call_button);
            addContactMenuItem = menu.findItem(R.id.add_contact_button);
            searchMenuItem = menu.findItem(R.id.conversation_search);
            arrowUpItem = menu.findItem(R.id.arrow_up);
            arrowDownItem = menu.findItem(R.id.arrow_down);

            setCallMenuVisible(callVisible);
            setAddContactVisible(addContactVisible);
            setSearchMenuVisible(searchVisible);

            MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    searchHelper = new SmsSearchPresenter(getContext(), getConversationJid(), new SearchListener() {
                        @Override
                        public void onResultsLoaded(List<ZangiMessage> messages) {
                            // Results replace the list rows. For a contact or date search the
                            // query field then shows "From: " in white and the selection in
                            // translucent white, with the cursor hidden so it reads as a label.
                            setAdapterItems(messages);
                            switch (searchMode) {
                                case CONTACTS:
                                    // With no display name, the member's "+number" is shown.
                                    if (!searchSelection.first.isEmpty()) {
                                        searchSuffix = new SpannableString(searchSelection.first);
                                    } else {
                                        searchSuffix = new SpannableString(searchSelection.second);
                                    }
                                    break;
                                case DATE:
                                    Calendar date = Calendar.getInstance();
                                    date.setTimeInMillis(selectedDate);
                                    int year = date.get(Calendar.YEAR);
                                    // Calendar months start at 0, so index 2 (March) is shown as
                                    // 3; the text is year.month.day with no zero padding.
                                    int month = date.get(Calendar.MONTH) + 1;
                                    int day = date.get(Calendar.DAY_OF_MONTH);
                                    String dateString = String.valueOf(year) + "." + String.valueOf(month) + "." + String.valueOf(day);
                                    searchSuffix = new SpannableString(dateString);
                                    break;
                                default:
                                    break;
                            }
                            if (searchMode == SearchType.CONTACTS || searchMode == SearchType.DATE) {
                                fromPrefix.setSpan(new ForegroundColorSpan(Color.WHITE), 0, fromPrefix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                searchText.setText(fromPrefix);
                                searchSuffix.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_white_trans_9)), 0, searchSuffix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                searchText.append(searchSuffix);
                                searchText.setCursorVisible(false);
                            }
                        }

                        @Override
                        public void onMessageSelected(long id, int total, int position) {
                            // The start position is set first, so the list fragment keeps the
                            // found message as its anchor when it scrolls there.
                            messageListFragment.setStartPosition(id);
                            messageListFragment.scrollToMessage(id);
                        }

                        @Override
                        public void onSearchKeyChanged(String key) {
                            conversationAdapter.setSearchKey(key, searchMode);
                        }

                        @Override
                        public void onSearchEmpty() {
                            showMessage(getActivity(), R.string.no_results);
                            closePanels(true);
                        }

                        @Override
                        public void onPositionChanged(int position) {
                        }
                    });

                    setSearchActive(true);
                    return true; // KEEP IT TO TRUE OR IT DOESN'T OPEN
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    searchMode = SearchType.MESSAGE;
                    if (searchHelper != null) {
                        searchHelper.cancelAll();
                    }
                    searchHelper = null;
                    setSearchActive(false);
                    return true; // OR FALSE IF YOU DIDN'T WANT IT TO CLOSE!
                }
            });

            // Removes the horizontal margins and padding of the search text so it lines up with
            // the toolbar edge, then sets white text, a half-white hint and the default hint text.
            SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
            searchView = (SearchView) searchMenuItem.getActionView();
            searchText = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
            LinearLayout frame = (LinearLayout) searchView.findViewById(R.id.search_edit_frame);
            if (frame != null) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) frame.getLayoutParams();
                params.setMargins(0, params.topMargin, 0, params.bottomMargin);
                searchText.setLayoutParams(params);
            }
            searchText.setPadding(0, searchText.getPaddingTop(), 0, searchText.getPaddingBottom());
            searchText.setTextColor(getResources().getColor(R.color.color_white));
            searchText.setHintTextColor(getResources().getColor(R.color.color_white_50p));
            searchText.setHint(R.string.search);
            searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Losing focus while expanded collapses the search; gaining focus hides any
                    // bottom panel so it does not sit under the results.
                    if (!hasFocus && isSearchExpanded()) {
                        collapseSearch();
                    }
                    if (hasFocus) {
                        hideBottomView();
                    }
                }
            });
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    if (searchHelper != null) {
                        searchHelper.setSearchKey(query, true, searchMode);
                    }
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    switch (searchMode) {
                        case CONTACTS:
                            contactFilterList.setVisibility(View.VISIBLE);
                            if (contactsAdapter != null) {
                                contactsAdapter.getFilter().filter(newText);
                            }
                            break;
                        case DATE:
                            searchMode = SearchType.DATE;
                            break;
                        case MESSAGE:
                            if (searchHelper != null) {
                                searchHelper.setSearchKey(newText, false, searchMode);
                            }
                            break;
                        default:
                            break;
                    }

                    // Clearing the field shows the cursor again after a label-style "From:"
                    // display hid it.
                    if (newText.isEmpty()) {
                        searchText.setCursorVisible(true);
                    }

                    return false;
                }
            });

            // Assumes current activity is the searchable activity
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isSelected;
        if (conversation == null) {
            isSelected = super.onOptionsItemSelected(item);
        } else {
            switch (item.getItemId()) {
                case R.id.contact_call_button:
                    // A call is refused while any call exists. Otherwise any calling screen is
                    // finished first, then "+" and the E.164 number are dialled and stored in
                    // configuration under a fixed key.
                    if (CallSession.getCallCount() > 0) {
                        showInfo(R.string.is_on_anoter_call);
                    } else {
                        if (CallingFragmentActivity.getInstance() != null) {
                            CallingFragmentActivity.getInstance().finish();
                        }
                        ChatLauncher.setCallScreenVisible(false);
                        ChatLauncher.callNumber(getActivity(), "+" + conversation.getE164Number());
                        getConfigurationService().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", "+" + conversation.getE164Number());
                    }
                    break;
                case R.id.add_contact_button:
                    AbstractZangiActivity.startNativeContactActivity(getActivity(), conversation.getPhoneNumber());
                    break;
                case R.id.arrow_up:
                    if (searchHelper != null) {
                        // The arrows step through matches; the flag is true only in date mode.
                        if (searchMode == SearchType.DATE) {
                            searchHelper.stepBackward(true);
                        } else {
                            searchHelper.stepBackward(false);
                        }
                    }
                    break;
                case R.id.arrow_down:
                    if (searchHelper != null) {
                        if (searchMode == SearchType.DATE) {
                            searchHelper.stepForward(true);
                        } else {
                            searchHelper.stepForward(false);
                        }
                    }
                    break;
                default:
                    break;
            }
            isSelected = super.onOptionsItemSelected(item);
        }
        return isSelected;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(hasOptionsMenu);
        initAnimations(true);
    }

    /**
     * Loads the side-list items on a new thread and applies them on the main thread only if the
     * side list exists and the fragment is still attached.
     */
    private void refreshSearchAdapter() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List items = MessageContentRenderer.searchItems(null, false, false);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (actionsEnabled && getActivity() != null && chatHistoryFragment != null
                                && chatHistoryFragment.getAdapter() != null) {
                            chatHistoryFragment.getAdapter().setItems(items, "");
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug(logTag, "onCreateView!!!!!");
        chatSoundEnabled = getConfigurationService().getBoolean("com.zalrebex.runo.CHAT_SOUND", true);
        rtlLayout = getContext().getResources().getBoolean(R.bool.is_rtl);

        // Inflate the layout for this fragment
        if (actionsEnabled) {
            // The assignment stores the CHAT_LIST_LEFT flag in leftAligned and picks the mirrored
            // layout in one step.
            if (leftAligned = getConfigurationService().getBoolean(Constants.CHAT_LIST_LEFT, false)) {
                rootView = inflater.inflate(R.layout.scheenchat_conteiner_left, container, false);
            } else {
                rootView = inflater.inflate(R.layout.scheenchat_conteiner, container, false);
            }
            actionsView = (ActionsContentView) rootView.findViewById(R.id.chat_with_members_conteiner);
            actionsView.setOnActionsContentListener(this);
            messageListLayout = (RelativeLayout) rootView.findViewById(R.id.list_layout);
        } else {
            rootView = inflater.inflate(R.layout.screen_conversation, container, false);
        }

        // The child transaction is committed asynchronously, so the list view may not exist yet;
        // onStart attaches the scroll listener only if it does.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        messageListFragment = (MessageListFragment) Fragment.instantiate(getActivity(), MessageListFragment.class.getName());
        ft.add(R.id.conversationLinear2, messageListFragment);
        ft.commit();

        progressLayout = (RelativeLayout) rootView.findViewById(R.id.progress_layout);
        storedInfoText = (TextView) rootView.findViewById(R.id.stored_info_tv);
        emptyConvInfoLayout = (RelativeLayout) rootView.findViewById(R.id.empty_conv_info_layout);
        newMessageInfoText = (TextView) rootView.findViewById(R.id.info_new_message);
        mainLayout = (RelativeLayout) rootView.findViewById(R.id.main_layout);
        incrementingBox = (ImageView) rootView.findViewById(R.id.incrementingBoxView);
        incrementingBoxAnimation = (RelativeLayout) rootView.findViewById(R.id.incrementing_box_animation);
        centralContainer = (RelativeLayout) rootView.findViewById(R.id.central_container);
        messageSendingLayout = rootView.findViewById(R.id.message_sending_layout);

        incrementingBox.setVisibility(View.GONE);

        messageInput = (EditText) rootView.findViewById(R.id.message_input);
        ViewUtils.prepareInput(messageInput);
        // Stops the landscape keyboard from opening a full-screen editor, which would hide the
        // chat.
        messageInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        messageInput.addTextChangedListener(inputWatcher);

        sendButton = (ImageView) rootView.findViewById(R.id.send_button);
        voiceButton = (ImageView) rootView.findViewById(R.id.send_voice);
        recordTimerText = (TextView) rootView.findViewById(R.id.record_timer_text);
        recordMicIcon = (ImageView) rootView.findViewById(R.id.record_mic_icon);
        emptyView = rootView.findViewById(R.id.empty_view);

        transferButton = (ImageView) rootView.findViewById(R.id.transfer_functional);
        galleryButton = (ImageView) rootView.findViewById(R.id.gallery_btn);
        takePhotoButton = (ImageView) rootView.findViewById(R.id.take_photo_btn);
        locationButton = (ImageView) rootView.findViewById(R.id.location_btn);
        menuButton = (ImageView) rootView.findViewById(R.id.open_menu_container_btn);

        sendTextContainer = (RelativeLayout) centralContainer.findViewById(R.id.send_text_container);
        editMessageContainer = (RelativeLayout) centralContainer.findViewById(R.id.edit_message_container);
        emptyPersonalInfoLayout = (RelativeLayout) rootView.findViewById(R.id.empty_personal_conv_info_layout);

        ImageView editCancelImg = (ImageView) centralContainer.findViewById(R.id.edit_cancel_image);

        // Cancelling an edit leaves edit mode and clears the text that was loaded for editing.
        editCancelImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEditMode(false);
                messageInput.setText("");
            }
        });

        searchByLayout = (LinearLayout) rootView.findViewById(R.id.search_by_layout);
        searchByContact = (LinearLayout) rootView.findViewById(R.id.search_by_contact);
        searchByDate = (LinearLayout) rootView.findViewById(R.id.search_by_date);
        contactFilterList = (ListView) rootView.findViewById(R.id.contact_filter_list_view);

        searchByContact.setOnClickListener(contactClickListener);
        searchByDate.setOnClickListener(dateClickListener);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);
        progressBar.setProgress(0);

        //slide left to cancel voice record
        bottomRecordContainer = rootView.findViewById(R.id.bottom_record_container);
        menuButtonContainer = rootView.findViewById(R.id.menu_btn_container);

        groupLayout = (LinearLayout) rootView.findViewById(R.id.group_layout);
        groupText = (TextView) rootView.findViewById(R.id.group_text);

        backgroundImage = (ImageView) rootView.findViewById(R.id.background_image);

        emotionsButton = (ImageView) rootView.findViewById(R.id.emotions_button);

        bottomViewContainer = (RelativeLayout) rootView.findViewById(R.id.bottom_view_container);
        // The bottom container is sized for the current orientation before any panel can open.
        applyOrientation(getResources().getConfiguration(), bottomViewContainer);

        menuButton.setOnClickListener(menuClickListener);

        // Touches on the handle and the panel holder are not taken as swipes of the side list.
        if (actionsEnabled && actionsView != null) {
            actionsView.setTouchDisabledView(rootView.findViewById(R.id.touch_handle_view), rootView.findViewById(R.id.bottom_view_fragment_holder));
        }
        registerForContextMenu(rootView.findViewById(R.id.conversationLinear2));
        // During an active call session the send button is visible from the start, even with empty
        // input.
        if (CallSession.hasActiveSession()) {
            setSendButtonVisible(true);
        }

        // The scroll target comes from the activity's intent extras, not from fragment arguments;
        // when it is present the first load centres on that message.
        Bundle arguments = getActivity().getIntent().getExtras();
        if (arguments != null && arguments.containsKey("com.zalrebex.runo.SCROLL_TO_MESSAGE")) {
            scrollToMessageId = arguments.getLong("com.zalrebex.runo.SCROLL_TO_MESSAGE", -1L);
            initialLoad = false;
        }

        com.b.a.m.a("Start chat", com.b.a.o.Info);

        scrollToBottomButton = (ImageView) rootView.findViewById(R.id.conv_scroll_button);
        // Scrolls smoothly to the last row and notifies the adapter with true.
        scrollToBottomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageListFragment.getListView().smoothScrollToPosition(conversationAdapter.getCount());
                conversationAdapter.notifyDataSetChanged(true);
            }
        });

        // The adapter must exist before initChat, because MessageLoader writes to it.
        // skipIncompleteSave makes the first conversation change skip the draft save.
        initAdapter(scrollToMessageId);
        skipIncompleteSave = true;

        initChat();

        // initChat has set the conversation by now; groups load their members for search by
        // contact.
        if (conversation.isGroup()) {
            loadGroupMembers();
        }

        return rootView;
    }

    /**
     * Collapses the attachment row at once, without animation, before a camera, file or location
     * action leaves the screen.
     */
    public void closeMenu() {
        menuButton.clearAnimation();
        panelOpen = false;
        menuButtonContainer.setVisibility(View.GONE);
    }

    /**
     * Rotations and fades are built only on the first call. The slides are rebuilt every time
     * because their distance depends on screen width, e.g. 1080 px at density 3 gives 1080 − 150 =
     * 930.
     */
    private void initAnimations(boolean init) {
        int width = getSlideWidth();
        if (init) {
            openMenuRotate = new RotateAnimation(135, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            openMenuRotate.setDuration(400);
            openMenuRotate.setFillAfter(true);

            closeMenuRotate = new RotateAnimation(0, 135, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            closeMenuRotate.setDuration(400);
            closeMenuRotate.setFillAfter(true);

            fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
            fadeInAnimation.setDuration(400);

            fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
            fadeOutAnimation.setDuration(400);
        }

        slideInAnimation = new TranslateAnimation(0, -width, 0, 0);
        slideInAnimation.setDuration(400);

        slideOutAnimation = new TranslateAnimation(-width, 0, 0, 0);
        slideOutAnimation.setDuration(400);
    }

    /**
     * Screen width minus 50dp, the distance the attachment row slides.
     */
    private int getSlideWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels - DimenUtils.dpToPx(50);
    }

    /**
     * Requests focus before showing the soft input, because the input method shows only for the
     * focused view.
     */
    public void showKeyboard(View view) {
        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        view.requestFocus();
        mgr.showSoftInput(view, 0);
        keyboardOpen = true;
    }

    /**
     * Compares with the cached visibility so repeated calls, one per keystroke, don't restart the
     * scale animation.
     */
    private void setSendButtonVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        if (visibility != sendButtonVisibility) {
            sendButtonVisibility = visibility;
            animateSendButton(sendButton, emptyView, voiceButton, visibility);
        }
    }

    /**
     * Cross-fades between the input row and the recording bar; the bar is set to alpha 0 before it
     * becomes visible so it fades in from transparent.
     */
    private void setRecordingMode(boolean enabled) {
        if (enabled) {
            bottomRecordContainer.setAlpha(0);
            bottomRecordContainer.setVisibility(View.VISIBLE);
            fadeOut(menuButtonContainer);
            fadeOut(menuButton);
            fadeOut(centralContainer);
            fadeIn(bottomRecordContainer);
        } else {
            fadeIn(menuButtonContainer);
            fadeIn(menuButton);
            fadeIn(centralContainer);
            fadeOut(bottomRecordContainer);
        }
    }

    /**
     * Fades from the current alpha, so a fade interrupted by the opposite one continues from where
     * it stopped.
     */
    private void fadeIn(View w) {
        if (w != null) {
            ViewUtils.alphaAnimator(w, w.getAlpha(), 1f, 200L).start();
        }
    }

    private void fadeOut(View w) {
        if (w != null) {
            ViewUtils.alphaAnimator(w, w.getAlpha(), 0f, 200L).start();
        }
    }

    // animates "scale" of the view
    // can be used for zoom in / out
    private void scaleView(final View view, boolean zoomIn) {
        ((ViewGroup) view.getParent()).setClipChildren(false);

        // Scales to 2x on press and back to 1x on release over 100ms; the parent stops clipping
        // its children so the enlarged button can draw past its bounds.
        if (zoomIn) {
            currentAnimator = ViewUtils.scaleAnimator(view, view.getScaleX(), 2f, 100L);
        } else {
            currentAnimator = ViewUtils.scaleAnimator(view, view.getScaleX(), 1f, 100L);
        }

        currentAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                currentAnimator = ViewUtils.scaleAnimator(view, view.getScaleX(), 1f, 100L);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        currentAnimator.start();
    }

    @Override
    public void onStart() {
        super.onStart();
        attachScrollListener();
    }

    private void attachScrollListener() {
        if (messageListFragment != null && messageListFragment.getListView() != null) {
            messageListFragment.getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // The button hides within the last three rows. Example: 40 rows, first visible
                    // 30, 8 visible → 38 > 37, hidden; first visible 25 → 33 ≤ 37, shown.
                    if (scrollToBottomButton.getVisibility() == View.VISIBLE && firstVisibleItem + visibleItemCount > totalItemCount - 3) {
                        scrollToBottomButton.setVisibility(View.GONE);
                    } else if (scrollToBottomButton.getVisibility() == View.GONE && firstVisibleItem + visibleItemCount <= totalItemCount - 3) {
                        scrollToBottomButton.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * show is the send button and hide the voice button. When showing, the swap happens at the
     * start so the send button grows from 0; when hiding, it waits until the end so the send
     * button shrinks before the voice button appears.
     */
    private void animateSendButton(final View show, final View show2, final View hide, final int visibility) {
        final boolean shown = (visibility == View.VISIBLE);
        float startScale = shown ? 0f : 1f;
        float endScale = shown ? 1f : 0f;

        if (currentAnimator != null) {
            currentAnimator.cancel();
        }

        // The scale goes 0 to 1 when showing, 1 to 0 when hiding, over 150 ms.
        currentAnimator = ViewUtils.scaleAnimator(show, startScale, endScale, 150L);
        currentAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (shown) {
                    show.setVisibility(View.VISIBLE);
                    hide.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!shown) {
                    show.setVisibility(View.GONE);
                    hide.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        currentAnimator.start();
    }

    @Override
    public void onResume() {
        super.onResume();

        Logger.debug(logTag, "onResume!!!!!");

        if (conversation != null && conversation.getJid() != null) {
            getMessagingService().setCurrentConversation(conversation);
        }
        // Cleared here and set again in onPause.
        getMessagingService().setInChat(false);

        messageSendingLayout.setVisibility(View.VISIBLE);

        if (conversation != null && conversation.getPhoneNumber() != null && conversation.isSystemChat()) {
            messageSendingLayout.setVisibility(View.GONE);
            addContactVisible = false;
            setAddContactVisible(addContactVisible);
            if (activityCallbacks != null) {
                activityCallbacks.setStatus(ChatStatus.SYSTEM_MESSAGE, -1);
            }
        }

        // A setPendingClose(false) from outside closes the panel once layout allows it, posted to
        // the container so it runs after layout.
        if (!pendingClose) {
            bottomViewContainer.post(new Runnable() {
                @Override
                public void run() {
                    panelAction = PanelAction.CLOSE;
                    togglePanel();
                }
            });
        }

        // Portrait is forced during a call; otherwise a portrait request is released back to
        // unspecified.
        if (PhoneCallState.isCallActive) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        chatReadTimer = new NamedTimer("Chat read timer");

        // Runs on the timer thread one second after resume. It marks messages read and clears the
        // notification only during a call or when no calling screen exists, then broadcasts the
        // badge update.
        TimerTask cdt = new TimerTask() {
            @Override
            public void run() {
                Logger.debug(logTag, "!!!!!CallingFragmentActivity.chatScreenButtonsState=" + CallingFragmentActivity.chatScreenButtonsState);
                if (PhoneCallState.isCallActive || CallingFragmentActivity.getInstance() == null) {
                    getConversationManager().markMessagesRead(conversation.getJid());
                    ((RunoEngine) RunoEngine.getInstance()).hideNotification(conversation.getJid());
                    Intent intent = new Intent("com.zalrebex.runo.ScreenTabSms.badge");
                    intent.putExtra("com.zalrebex.runo.c_jid", conversation.getJid());
                    getActivity().sendBroadcast(intent);
                }
            }
        };
        chatReadTimer.schedule(cdt, 1000L);

        // A new chat has no recipient yet, so it is neither focused nor asked for the peer's
        // status.
        if (conversation == null || !conversation.isNewChat()) {
            focusInput(messageInput);
            getMessagingService().requestCurrentUserStatus();
        }
        if (getActivity() instanceof CallingFragmentActivity) {
            sendSeenIfNeeded(true);
        }
        updateGroupState(conversation);

        updateBackground();
        Logger.debug(logTag, "RESUME_TIME = " + (System.currentTimeMillis() - startTime));
    }

    @Override
    public void onPause() {
        chatReadTimer.cancel();
        chatReadTimer = null;
        closePanels(true);
        messageListFragment.getListView().clearDisappearingChildren();
        getMessagingService().sendTypingState(false);
        // While set, incoming messages count as unread and no seen receipt goes out.
        getMessagingService().setInChat(true);
        stopAutoMessages();
        super.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Logger.debug(logTag, "!!!!!!!!LOW MEMORY!!!!!!!!");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loaderThread != null) {
            loaderThread.interrupt();
        }
        unregisterReceivers();
        // messageInput is null if the view was never created, so an empty draft is saved instead.
        saveIncompleteText(conversation, messageInput != null ? messageInput.getText() : "");
        getConfigurationService().putInt(Constants.KEYBOARD_HEIGHT, keyboardHeight, true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (typingTimer != null) {
            typingTimer.cancel();
            typingTimer = null;
        }
        DialogUtils.dismissAll();
    }

    /**
     * The header view comes from the activity. The search type starts at NONE, and the start
     * position is set before the adapter is attached so the first fill can scroll to it.
     */
    private void initAdapter(long scrollTo) {
        View headerView = activityCallbacks != null ? activityCallbacks.getHeaderView() : null;
        conversationAdapter = new ConversationAdapter(this, getActivity(), getActivity(), messageListFragment, newMessageInfoText, headerView);
        conversationAdapter.setSearchBy(SearchType.NONE);
        conversationAdapter.setScreenChat(this);
        conversationAdapter.setMessageClickHandler(this);
        messageListFragment.setStartPosition(scrollTo);
        messageListFragment.setAdapter(conversationAdapter);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyOrientation(newConfig, bottomViewContainer);
        if (!isBottomVisible()) {
            focusInput(messageInput);
        }
        initAnimations(false);
    }

    /**
     * Landscape: keyboard height = display height / 1.6 and panel = that minus an eighth, e.g.
     * 1080 → 675 → 675 − 84 = 591, with a one-line input. Portrait: the stored height, up to five
     * lines, and no editor listener.
     */
    private void applyOrientation(Configuration newConfig, RelativeLayout view) {
        int viewHeight;
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                Display display = getActivity().getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                setKeyboardHeight((int) (size.y / 1.6));
                viewHeight = getKeyboardHeightValue() - getKeyboardHeightValue() / 8;
                messageInput.setMaxLines(1);
                break;
            default:
                loadKeyboardHeight();
                viewHeight = getKeyboardHeightValue();
                messageInput.setMaxLines(5);
                messageInput.setOnEditorActionListener(null);
                break;
        }
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, viewHeight));
        view.requestLayout();
        view.invalidate();
    }

    private void sendSeen(Conversation conv) {
        getMessagingService().sendSeenForConversation(conv.getJid(), true, false);
        Logger.debug(logTag, "sendMessagesSeen");
    }

    /**
     * Builds a new active conversation when none is given, from the contact or the bare jid, makes
     * it current, clears typing status and runs initChat; it always returns true.
     */
    public boolean initChatData(String jid, ZangiContact contact, Conversation conv) {
        Logger.debug(logTag, "!!!!!initChatData number=" + jid);

        if (conv == null) {
            Conversation newConv = new Conversation();

            if (contact != null) {
                newConv.setContact(contact, jid);
                newConv.setExtId(contact.getExtId());
            } else {
                newConv.setNumber(jid);
            }

            newConv.setActive(true);
            setConversation(newConv);
        } else {
            setConversation(conv);
        }
        getMessagingService().setCurrentConversation(this.conversation);
        lastTypingTime = -1L;
        updateTypingStatus(-1);
        initChat();
        return true;
    }

    /**
     * Validates the number unless it is already known valid; a null result only shows the alert
     * and returns false. An existing conversation is found by the original jid; a group keeps its
     * contact data. On success it becomes current and initChat runs.
     */
    public boolean openChatWithNumber(String jid, ZangiContact contact) {
        boolean state = false;
        Logger.debug(logTag, "!!!!!initChatData number=" + jid);

        String number;
        if (contactState != ContactState.VALID) {
            number = validateNumber(jid);
        } else {
            number = jid;
        }

        if (number == null) {
            checkContactState();
        } else if (checkContactState()) {
            Conversation conv = getConversationManager().getConversationByJid(jid);
            if (conv == null) {
                conv = new Conversation();
            }

            if (!conv.isGroup()) {
                if (contact != null) {
                    conv.setContact(contact, number);
                    conv.setExtId(contact.getExtId());
                } else {
                    conv.setNumber(number);
                }
            }

            conv.setActive(true);
            setConversation(conv);
            getMessagingService().setCurrentConversation(conv);
            lastTypingTime = -1L;
            updateTypingStatus(-1);
            initChat();
            state = true;
        }
        return state;
    }

    /**
     * A blocked number opens through ChatLauncher without the progress overlay. hideProgress runs
     * only when openChatWithNumber returns false.
     */
    public void startChat(String number) {
        if (RunoEngine.getInstance().getBlockService().getBlockedNumber(number) == null) {
            showProgress(progressLayout, rootView, progressBar);
            if (!openChatWithNumber(number, null)) {
                hideProgress();
            }
        } else {
            ChatLauncher.openChat(getActivity(), number, null);
        }
    }

    /**
     * Hides the progress overlay and enables the home tabs and main layout again.
     */
    protected void hideProgress() {
        progressLayout.setVisibility(View.GONE);
        HomeActivity.tabLayout.setEnabled(true);
        setViewEnabled(mainLayout, true);
    }

    /**
     * Without a current conversation, an empty new-chat placeholder is made and the contact picker
     * shown. A conversation that is not ready goes through openChatWithNumber, which calls
     * initChat again once the conversation is set.
     */
    public void initChat() {
        startTime = System.currentTimeMillis();
        // Receivers are registered again only in onHistoryLoaded, after HistoryLoader, so
        // broadcasts in between are not seen.
        unregisterReceivers();
        Conversation conv = getMessagingService().getCurrentConversation();
        if (conv == null) {
            conv = new Conversation();
            conv.setNewChat(true);
            conv.setGroupChat(false);
            setConversation(conv);
            setAdapterItems(null);
            contactState = null;
        } else {
            setConversation(conv);

            if (!conv.isReady()) {
                openChatWithNumber(conv.getPhoneNumber(), null);
                return;
            }
            // The number is validated once per chat, while its state is still unknown.
            if (contactState == null) {
                validateNumber(conv.getPhoneNumber());
            }
            Logger.debug(logTag, "!!!!!intiChat with" + conv.getJid());
            if (activityCallbacks != null) {
                activityCallbacks.setStatus(ChatStatus.TAB_FOR_INFO, -1);
            }
        }

        if (conv.isNewChat()) {
            groupLayout.setVisibility(View.GONE);
            callVisible = false;
            searchVisible = false;
            setSearchMenuVisible(searchVisible);
            setCallMenuVisible(callVisible);
            if (activityCallbacks != null) {
                activityCallbacks.setTitle("");
            }

            showContactPicker();
        } else {
            searchVisible = true;
            setSearchMenuVisible(searchVisible);

            removeContactPicker();
            messageInput.requestFocus();
            groupLayout.setVisibility(View.VISIBLE);
            messageInput.requestFocus();
            setCallMenuVisible(true);
        }

        if (conv.isGroup()) {
            updateGroupState(conv);
        }

        // Both loaders run on the shared executor. MessageLoader fills the list; HistoryLoader
        // works out the title and posts onHistoryLoaded.
        MessageLoader messageLoader = new MessageLoader();
        ZangiApplication.getMainExecutorService().submit(messageLoader);

        HistoryLoader historyLoader = new HistoryLoader(getActivity(), getConversationJid());
        ZangiApplication.getMainExecutorService().submit(historyLoader);

        getSignalingService().checkConnection();
    }

    /**
     * Only the first load after a scroll target was given centres on it; later loads take the
     * newest page.
     */
    private List<ZangiMessage> loadMessages(String jid, int limit, int offset, long scrollId) {
        List<ZangiMessage> messages;

        if (!initialLoad) {
            messages = getConversationManager().getMessagesAround(jid, limit, offset, scrollId);
            initialLoad = true;
        } else {
            messages = getConversationManager().getMessages(jid, limit, offset);
        }
        return messages;
    }

    /**
     * Records the origin, half width and 150dp cancel distance, resets the cancel flag, swaps in
     * the recording bar and enlarges the button.
     */
    private void startDrag(View view) {
        dragging = true;
        dragOriginX = view.getTranslationX();
        dragCancelDistance = DimenUtils.dpToPx(150);
        dragHalfWidth = view.getMeasuredWidth() / 2;
        pendingSend = false;
        setRecordingMode(true);
        scaleView(voiceButton, true);
    }

    /**
     * x = translation − half width + touch x. Example: translation 0, width 120, touch at 20 → x =
     * −40, below the origin, so the button follows. Plain layouts move only toward lower x,
     * mirrored ones only toward higher; |x| ≤ 1 is ignored.
     */
    private void onDrag(View voiceButton, MotionEvent event) {
        if (dragging) {
            dragMoved = true;
            float x = voiceButton.getTranslationX() - dragHalfWidth + event.getX();
            if (leftAligned ^ rtlLayout) {
                if (x > dragOriginX && Math.abs(x) > 1) {
                    voiceButton.setTranslationX(x);
                }
            } else if (x < dragOriginX && Math.abs(x) > 1) {
                voiceButton.setTranslationX(x);
            }
            // dragged far enough: the recording is cancelled
            if (Math.abs(dragOriginX - voiceButton.getTranslationX()) >= dragCancelDistance) {
                // Past the cancel distance the clip is marked for deletion, the drag ends at once,
                // and the cancel sound plays when sounds are on.
                pendingSend = true;
                endDrag(voiceButton);
                voiceButton.onKeyDown(KeyEvent.KEYCODE_UNKNOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_UNKNOWN));
                if (chatSoundEnabled) {
                    RunoEngine.getInstance().getSoundService().prepareCancelSound(R.raw.cancel_voice_message);
                    RunoEngine.getInstance().getSoundService().playCancelSound();
                }
            }
        }
    }

    /**
     * A moved button slides back to its origin over 100ms and then shrinks; an unmoved one only
     * shrinks. The recording bar is swapped out either way.
     */
    private void endDrag(final View voiceButton) {
        dragging = false;
        if (dragMoved) {
            final ObjectAnimator animator = ViewUtils.translationXAnimator(voiceButton, voiceButton.getTranslationX(), dragOriginX, 100L);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    scaleView(voiceButton, false);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            animator.start();
        } else {
            scaleView(voiceButton, false);
        }
        setRecordingMode(false);
    }

    /**
     * Runs on the executor: stops recording and refreshes play states on the main thread. If a
     * file exists, it is deleted when cancelled; otherwise it is sent when it converts to at least
     * one second and deleted when it converts to 0.
     */
    private void finishVoiceRecording(final boolean sendGalleryItems) {
        Runnable galleryFilesSendRunnable = new Runnable() {
            @Override
            public void run() {
                getVoiceRecorder().stopRecording();

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        conversationAdapter.updatePlayItems();
                    }
                });
                if (getVoiceRecorder().getRecordPath() != null && FileTypeUtils.fileExists(getVoiceRecorder().getRecordPath())) {
                    if (sendGalleryItems) {
                        if (getVoiceRecorder().getRecordPath() != null) {
                            getVoiceRecorder().deleteRecord(getVoiceRecorder().getRecordPath());
                        }
                    } else {
                        int durationSeconds = Utils.millisToSeconds((long) getVoiceRecorder().getDuration(getVoiceRecorder().getRecordPath()));
                        if (durationSeconds >= 1) {
                            String resultPath = getVoiceRecorder().getRecordPath();
                            sendVoice(resultPath, durationSeconds, null);
                        } else {
                            getVoiceRecorder().deleteRecord(getVoiceRecorder().getRecordPath());
                        }
                    }
                }
            }
        };

        ZangiApplication.getMainExecutorService().submit(galleryFilesSendRunnable);
    }

    /**
     * Synchronized and restarting: elapsed = 1,800,000 − remaining, e.g. 1,795,000 remaining shows
     * 5,000 ms. Text goes through the label's own post, and the mic blink starts on the main
     * thread.
     */
    private synchronized void startRecordingTimer() {
        stopRecordingTimer();
        recordTimer = new CountDownTimer(1800000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                final String dateTimeText = DateTimeUtils.formatDuration(1800000L - millisUntilFinished);

                recordTimerText.post(new Runnable() {
                    @Override
                    public void run() {
                        recordTimerText.setText(dateTimeText);
                    }
                });
            }

            @Override
            public void onFinish() {
            }
        }.start();

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                startMicAnimation();
            }
        });
    }

    /**
     * Cancels the countdown and, on the label's thread, resets it to zero and stops the blink.
     */
    private synchronized void stopRecordingTimer() {
        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
        }
        if (recordTimerText != null) {
            recordTimerText.post(new Runnable() {
                @Override
                public void run() {
                    String dateTimeText = DateTimeUtils.formatDuration(0L);
                    recordTimerText.setText(dateTimeText);
                    stopMicAnimation();
                }
            });
        }
    }

    /**
     * Alpha 1 → 0 in 500ms, reversing forever, gives a one-second blink; any earlier blink is
     * stopped first.
     */
    private void startMicAnimation() {
        if (recordMicIcon != null) {
            if (micAnimator != null) {
                stopMicAnimation();
            }
            micAnimator = ViewUtils.alphaAnimator(recordMicIcon, 1f, 0f, 500L);
            micAnimator.setRepeatMode(ObjectAnimator.REVERSE);
            micAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            micAnimator.start();
        }
    }

    private void stopMicAnimation() {
        if (micAnimator != null) {
            micAnimator.cancel();
            micAnimator = null;
        }
    }

    /**
     * Called from each onHistoryLoaded, so every listener is replaced rather than added twice.
     */
    private void setupInputButtons() {
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blocked numbers are sent to ChatLauncher instead. The panel is closed in a
                // posted runnable so it runs after this click finishes.
                if (isSendAllowed(conversation.getE164Number())) {
                    sendSelectedMedia();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (panelOpen) {
                                togglePanel();
                            }
                        }
                    });
                }
            }
        });

        voiceButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Down starts the drag and recording on the executor, up ends the drag and
                // finishes with the cancel flag, move drags. Returning true keeps the whole
                // gesture on this button.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (actionsEnabled) {
                            actionsView.setSwipingEnabled(false);
                        }
                        startDrag(v);

                        Runnable mediaRunnable = new Runnable() {
                            @Override
                            public void run() {
                                getVoiceRecorder().startRecording();
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onVoiceRecordUpdated();
                                    }
                                });
                            }
                        };

                        ZangiApplication.getMainExecutorService().submit(mediaRunnable);
                        break;
                    case MotionEvent.ACTION_UP:
                        if (actionsEnabled) {
                            actionsView.setSwipingEnabled(true);
                        }
                        endDrag(v);
                        finishVoiceRecording(pendingSend);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (actionsEnabled) {
                            actionsView.setSwipingEnabled(false);
                        }
                        onDrag(v, event);
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

        transferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSendAllowed(conversation.getE164Number())) {
                    showBottomView(bottomViewContainer, BottomViewType.FILE_TRANSFER);
                }
            }
        });

        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSendAllowed(conversation.getE164Number())) {
                    showBottomView(bottomViewContainer, BottomViewType.GALLERY);
                }
            }
        });

        takePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSendAllowed(conversation.getE164Number())) {
                    showBottomView(bottomViewContainer, BottomViewType.CAMERA);
                }
            }
        });

        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSendAllowed(conversation.getE164Number())) {
                    showBottomView(bottomViewContainer, BottomViewType.LOCATION);
                }
            }
        });

        emotionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button and input stay disabled until animatePanel's end listener enables
                // them again, so a second tap cannot start another panel change mid-animation.
                if (isSendAllowed(conversation.getE164Number())) {
                    v.setEnabled(false);
                    messageInput.setEnabled(false);
                    if (isBottomVisible()) {
                        showBottomView(bottomViewContainer, BottomViewType.KEYBOARD);
                    } else {
                        showBottomView(bottomViewContainer, BottomViewType.EMOTIONS);
                        if (!conversation.isNewChat()) {
                            messageInput.requestFocus();
                        }
                    }
                }
            }
        });

        messageInput.setOnTouchListener(inputTouchListener);

        // For a chat without a jid, the first focus while a panel is visible hides the panel, and
        // the listener then removes itself.
        if (conversation == null || conversation.getJid() == null) {
            messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus && isBottomVisible()) {
                        hideBottomView();
                        messageInput.setOnFocusChangeListener(null);
                    }
                }
            });
        }
    }

    /**
     * Checks in order: keyboard, then a visible panel (only while pendingClose), then an expanded
     * search when backPressed. It returns true if a panel was visible or search collapsed, and
     * always sets pendingClose back to true.
     */
    public boolean closePanels(boolean backPressed) {
        boolean closed = isBottomVisible();
        if (keyboardOpen) {
            showBottomView(bottomViewContainer, BottomViewType.HIDE_ALL);
        } else if (closed && pendingClose) {
            hideBottomView();
        } else if (backPressed && isSearchExpanded() && collapseSearch()) {
            closed = true;
        }
        pendingClose = true;
        return closed;
    }

    /**
     * Only a VALID contact sends. Selected media goes out one message per photo or video, other
     * item types are skipped, and the selection is cleared in finally; with nothing selected the
     * input text is sent.
     */
    private void sendSelectedMedia() {
        if (contactState == ContactState.VALID) {
            if (mediaSelection != null && mediaSelection.getSelectedCount() > 0) {
                try {
                    // The selection is copied before clearSelection so the background loop keeps
                    // its own list.
                    final List selected = new ArrayList<>(mediaSelection.getSelectedItems());
                    setConversation(getMessagingService().getCurrentConversation());

                    if (checkContactState() && conversation != null) {
                        ZangiApplication.getMainExecutorService().submit(new Runnable() {
                            @Override
                            public void run() {
                                for (GalleryItem item : (List<GalleryItem>) selected) {
                                    switch (item.getType()) {
                                        case PHOTO_ENTRY:
                                            ZangiMessage picMessage = MessagingService.createImageMessage(conversation.getJid(),
                                                    ((PhotoEntry) item).path, "", conversation.isGroup());
                                            getMessagingService().sendFileMessage(picMessage);
                                            break;
                                        case VIDEO_ENTRY:
                                            ZangiMessage vidMessage = MessagingService.createVideoMessage(conversation.getJid(),
                                                    ((VideoEntry) item).path, "", conversation.isGroup());
                                            getMessagingService().sendFileMessage(vidMessage);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            refreshAfterSend();
                                        } catch (Exception ignored) {
                                        }
                                    }
                                });
                            }
                        });
                    }
                } finally {
                    mediaSelection.clearSelection();
                }
            } else {
                sendMessage(0, null, "", 0, "", "", 0D, 0D);
            }
        }
    }

    /**
     * A blocked number longer than one character opens the chat through ChatLauncher and returns
     * false; null or one-character numbers are always allowed.
     */
    private boolean isSendAllowed(String number) {
        boolean allowed = true;
        if (number != null && number.length() > 1 && RunoEngine.getInstance().getBlockService().getBlockedNumber(number) != null) {
            ChatLauncher.openChat(getActivity(), number, null);
            allowed = false;
        }
        return allowed;
    }

    /**
     * Replaces the list area, or the main layout without the side list, with a single-chat contact
     * picker tagged TAB_CONTACTS in the activity's fragment manager; removeContactPicker finds it
     * by that tag.
     */
    private void showContactPicker() {
        ContactsPickerFragment fragment = new ContactsPickerFragment();
        fragment.setClickCallback(contactClickCallback);
        fragment.setActivityCallbacks(activityCallbacks);
        fragment.setMode(ContactsPickerFragment.PickerMode.SINGLE_CHAT, null);

        int containerId;
        if (actionsEnabled) {
            messageListLayout.setVisibility(View.VISIBLE);
            containerId = messageListLayout.getId();
        } else {
            containerId = R.id.main_layout;
        }
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(containerId, fragment, FragmentCategory.TAB_CONTACTS.toString())
                .commit();
    }

    private void removeContactPicker() {
        if (actionsEnabled) {
            messageListLayout.setVisibility(View.GONE);
        }
        ContactsPickerFragment toDelete = (ContactsPickerFragment) getFragmentManager()
                .findFragmentByTag(FragmentCategory.TAB_CONTACTS.toString());

        if (toDelete != null) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(toDelete).commit();
        }
    }

    /**
     * A String is a typed number and a Long a contact id; other types are ignored.
     */
    private void onContactPicked(Object item) {
        if (item instanceof String) {
            onNumberEntered((String) item);
        } else if (item instanceof Long) {
            openContactChat((Long) item);
        }
    }

    /**
     * The container must be on screen and taller than 12 px, so one collapsed to a sliver does not
     * count as open.
     */
    public boolean isBottomVisible() {
        return bottomViewContainer.isShown() && bottomViewContainer.getHeight() > 12;
    }

    /**
     * With the attachment row expanded the panel closes through togglePanel with CLOSE; otherwise
     * it hides directly.
     */
    public void hideBottomView() {
        if (isBottomVisible()) {
            if (panelOpen) {
                panelAction = PanelAction.CLOSE;
                togglePanel();
            } else {
                showBottomView(bottomViewContainer, BottomViewType.HIDE_ALL);
            }
        }
    }

    public boolean isSearchExpanded() {
        return searchMenuItem != null && MenuItemCompat.isActionViewExpanded(searchMenuItem);
    }

    /**
     * Also resets the item to show-if-room with a collapsible view; returns true whenever the item
     * exists, whether or not it was expanded.
     */
    public boolean collapseSearch() {
        boolean result;
        if (searchMenuItem != null) {
            MenuItemCompat.collapseActionView(searchMenuItem);
            MenuItemCompat.setShowAsAction(searchMenuItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Does nothing unless contactState is VALID. Panel fragments are tagged with the type name and
     * reused; CAMERA and FILE_TRANSFER open sheets, LOCATION opens a picker, and KEYBOARD and
     * HIDE_ALL add no fragment. The result then picks icons, a sound, a panel animation and which
     * fragment is shown.
     */
    private void showBottomView(View view, BottomViewType type) {
        // Sound codes as played by playPanelSound: 1001 open, 1002 button, 1003 close.
        int openSound = 1001;
        int buttonsSound = 1002;
        if (contactState == ContactState.VALID) {
            com.b.a.m.a("show Bottom View Type = " + type.name(), com.b.a.o.Info);
            FragmentManager childFragmentManager = getChildFragmentManager();
            FragmentTransaction transaction = childFragmentManager.beginTransaction();
            Fragment fragment = childFragmentManager.findFragmentByTag(type.name());
            boolean exists = fragment != null;
            if (!exists) {
                switch (type) {
                    case EMOTIONS:
                        // Opening emotions from a closed keyboard plays the open sound; switching
                        // from the keyboard plays the button sound.
                        playPanelSound(!keyboardOpen ? 1001 : buttonsSound);
                        fragment = Fragment.instantiate(getActivity(), EmojiStickerPanel.class.getName());
                        keyboardOpen = false;
                        break;
                    case GALLERY: {
                        playPanelSound(keyboardOpen || isBottomVisible() ? 1002 : openSound);
                        fragment = Fragment.instantiate(getActivity(), GalleryFragment.class.getName());
                        GalleryFragment galleryFragment = (GalleryFragment) fragment;
                        mediaSelection = galleryFragment;
                        galleryFragment.setCallbacks(this);
                        break;
                    }
                    case CAMERA: {
                        playPanelSound(1002);
                        OptionsBottomSheet sheet = new OptionsBottomSheet();
                        sheet.setShowTitle(false);
                        List<BottomSheetAdapter.BottomSheetItem> items = new ArrayList<>();
                        items.add(new BottomSheetAdapter.BottomSheetItem(R.drawable.conversation_camera, R.string.take_photo_title));
                        items.add(new BottomSheetAdapter.BottomSheetItem(R.drawable.conversation_video, R.string.take_video_title));
                        sheet.setAdapter(new BottomSheetAdapter(getActivity(), items));
                        sheet.setListener(new BottomSheetListener() {
                            @Override
                            public void onSheetItemSelected(int item) {
                                playPanelSound(1002);
                                switch (item) {
                                    case 0:
                                        // The capture actions are skipped while
                                        // CallingFragmentActivity.chatScreenButtonsState is true,
                                        // and video is refused with a message while
                                        // MediaProcessState is busy.
                                        if (!CallingFragmentActivity.chatScreenButtonsState) {
                                            closeMenu();
                                            takePhoto();
                                        }
                                        break;
                                    case 1:
                                        if (!CallingFragmentActivity.chatScreenButtonsState) {
                                            if (!MediaProcessState.getInstance().isBusy()) {
                                                closeMenu();
                                                takeVideo();
                                                break;
                                            }
                                            showInfo(R.string.is_on_another_process);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                        sheet.show(getChildFragmentManager(), type.name());
                        break;
                    }
                    case LOCATION:
                        playPanelSound(1002);
                        closeMenu();
                        openLocationPicker();
                        break;
                    case FILE_TRANSFER: {
                        playPanelSound(1002);
                        OptionsBottomSheet sheet = new OptionsBottomSheet();
                        sheet.setShowTitle(false);
                        List<BottomSheetAdapter.BottomSheetItem> items = new ArrayList<>();
                        items.add(new BottomSheetAdapter.BottomSheetItem(R.drawable.conversation_file, R.string.file_message));
                        items.add(new BottomSheetAdapter.BottomSheetItem(R.drawable.conversation_music, R.string.audio_message));
                        sheet.setAdapter(new BottomSheetAdapter(getActivity(), items));
                        sheet.setListener(new BottomSheetListener() {
                            @Override
                            public void onSheetItemSelected(int item) {
                                playPanelSound(1002);
                                switch (item) {
                                    case 0:
                                        closeMenu();
                                        getScreenService().startFileGallery(getActivity(), GalleryDestination.SELECT_DOCUMENT, null);
                                        break;
                                    case 1:
                                        closeMenu();
                                        getScreenService().startFileGallery(getActivity(), GalleryDestination.SELECT_MEDIA_FILE, null);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                        sheet.show(getChildFragmentManager(), type.name());
                        break;
                    }
                    case VOICE_RECORD:
                        fragment = Fragment.instantiate(getActivity(), VoiceRecordFragment.class.getName());
                        ((VoiceRecordFragment) fragment).setCallbacks(this);
                        break;
                    case KEYBOARD:
                        // Starts watching the keyboard. With a panel visible, the input's touch
                        // listener is removed and the emotions button disabled until the keyboard
                        // animation ends and restores both.
                        keyboardVisible = false;
                        addKeyboardListener();
                        if (isBottomVisible()) {
                            messageInput.setOnTouchListener(null);
                            emotionsButton.setEnabled(false);
                            showKeyboard(messageInput);
                            playPanelSound(1002);
                            break;
                        }
                        if (!keyboardOpen) {
                            playPanelSound(1001);
                        }
                        break;
                    case HIDE_ALL:
                        if (keyboardOpen) {
                            hideKeyboard(messageInput);
                        }
                        playPanelSound(1003);
                        break;
                    default:
                        break;
                }
            } else if (!isBottomVisible() && !keyboardOpen) {
                playPanelSound(1001);
            } else if (bottomViewType == BottomViewType.GALLERY && isBottomVisible()
                    && (type == BottomViewType.HIDE_ALL || type == BottomViewType.GALLERY)) {
                playPanelSound(1003);
            } else {
                playPanelSound(1002);
            }
            // Only a KEYBOARD request keeps the keyboard listener; any other type removes it,
            // which also clears keyboardOpen.
            if (type != BottomViewType.KEYBOARD) {
                removeKeyboardListener();
            }
            // Container hidden → SHOW. Shown and a different type → keyboard slides the panel away
            // (OPEN_KEYBOARD), other types swap fragments in place (DO_NOTHING). Shown and the
            // same type → HIDE, a toggle that also resets both icons.
            boolean sameType = bottomViewType != null && bottomViewType == type;
            boolean shown = view.isShown();
            boolean hasFragment = fragment != null;
            PanelAnimation panelAnimation;
            if (!sameType && !shown) {
                updateButtonIcon(bottomViewType, false);
                updateButtonIcon(type, true);
                panelAnimation = PanelAnimation.SHOW;
            } else if (sameType && !shown) {
                updateButtonIcon(bottomViewType, false);
                updateButtonIcon(type, true);
                panelAnimation = PanelAnimation.SHOW;
            } else if (!sameType && shown) {
                updateButtonIcon(bottomViewType, false);
                updateButtonIcon(type, true);
                if (type == BottomViewType.KEYBOARD) {
                    panelAnimation = PanelAnimation.OPEN_KEYBOARD;
                } else {
                    panelAnimation = PanelAnimation.DO_NOTHING;
                }
            } else if (sameType && shown) {
                updateButtonIcon(bottomViewType, false);
                updateButtonIcon(type, false);
                panelAnimation = PanelAnimation.HIDE;
            } else {
                panelAnimation = null;
            }
            // With no fragment to show, a visible container is hidden, except that a keyboard
            // request keeps its slide-away animation.
            if (bottomFragment != null) {
                transaction.hide(bottomFragment);
            }
            if (hasFragment) {
                if (!exists) {
                    transaction.add(R.id.bottom_view_fragment_holder, fragment, type.name());
                }
                transaction.show(fragment);
                bottomFragment = fragment;
                animatePanel(view, panelAnimation);
            } else if (shown) {
                animatePanel(view, panelAnimation != PanelAnimation.OPEN_KEYBOARD ? PanelAnimation.HIDE : panelAnimation);
            }
            // commitAllowingStateLoss lets this run after the activity state is saved; the type is
            // stored even for sheets and the location picker.
            transaction.commitAllowingStateLoss();
            bottomViewType = type;
        }
    }

    /**
     * Only these three codes play anything, and only when chat sounds are on.
     */
    private void playPanelSound(int soundType) {
        if (chatSoundEnabled) {
            switch (soundType) {
                case 1001:
                    RunoEngine.getInstance().getSoundService().prepareOpenPanelSound(R.raw.open_panel);
                    RunoEngine.getInstance().getSoundService().playOpenPanelSound();
                    break;
                case 1002:
                    RunoEngine.getInstance().getSoundService().prepareButtonsSound(R.raw.chat_buttons);
                    RunoEngine.getInstance().getSoundService().playButtonsSound();
                    break;
                case 1003:
                    RunoEngine.getInstance().getSoundService().prepareClosePanelSound(R.raw.close_panel);
                    RunoEngine.getInstance().getSoundService().playClosePanelSound();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onSelectionChanged(List<GalleryItem> list) {
        setSendButtonVisible(!list.isEmpty() || messageInput.getText().length() > 0 || CallSession.hasActiveSession());
    }

    @Override
    public void setPendingClose(boolean pendingClose) {
        this.pendingClose = pendingClose;
    }

    public void sendSeenIfNeeded(boolean send) {
        if (send) {
            sendSeen(conversation);
        }
    }

    /**
     * SHOW slides the panel up from its own height to 0 over 200ms, with the keyboard hidden. HIDE
     * sets it GONE and runs a 100ms slide. OPEN_KEYBOARD slides it down over 500ms and sets it
     * GONE at the end. DO_NOTHING returns without animating.
     */
    void animatePanel(final View panelView, final PanelAnimation panelAnimation) {
        if (panelAnimation != null) {
            long duration;
            float startHeight;
            float endHeight;
            switch (panelAnimation) {
                case SHOW:
                    duration = 200L;
                    startHeight = panelView.getHeight();
                    // The window stops resizing for the keyboard while the panel moves; the end
                    // listener sets it back to ADJUST_RESIZE.
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                    hideKeyboard(messageInput);
                    panelView.setVisibility(View.VISIBLE);
                    endHeight = 0;
                    break;
                case HIDE:
                    duration = 100L;
                    endHeight = panelView.getHeight();
                    panelView.setVisibility(View.GONE);
                    startHeight = 0;
                    break;
                case OPEN_KEYBOARD:
                    duration = 500L;
                    endHeight = panelView.getHeight();
                    startHeight = 0;
                    break;
                default:
                    return;
            }
            // A vertical translation from startHeight to endHeight, in pixels relative to the
            // panel's layout position.
            Animation anim = new TranslateAnimation(0, 0, startHeight, endHeight);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (panelAnimation == PanelAnimation.OPEN_KEYBOARD) {
                        panelView.setVisibility(View.GONE);
                    }
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    // Undoes what the emotions click and the KEYBOARD case disabled, once any
                    // animation finishes.
                    emotionsButton.setEnabled(true);
                    messageInput.setEnabled(true);
                    messageInput.setOnTouchListener(inputTouchListener);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            anim.setDuration(duration);
            panelView.startAnimation(anim);
        }
    }

    /**
     * Only emotions, gallery and voice have active icons; active emotions shows the keyboard icon
     * because the next tap switches back to it.
     */
    private void updateButtonIcon(BottomViewType selectedButton, boolean enabled) {
        if (selectedButton != null) {
            switch (selectedButton) {
                case EMOTIONS:
                    if (enabled) {
                        emotionsButton.setImageResource(R.drawable.chat_keyboard);
                    } else {
                        emotionsButton.setImageResource(R.drawable.emotions_functional);
                    }
                    break;
                case GALLERY:
                    if (enabled) {
                        galleryButton.setImageResource(R.drawable.conversation_gallery_active);
                    } else {
                        galleryButton.setImageResource(R.drawable.conversation_gallery);
                    }
                    break;
                case VOICE_RECORD:
                    if (enabled) {
                        voiceButton.setImageResource(R.drawable.mic_icon_active);
                    } else {
                        voiceButton.setImageResource(R.drawable.mic_icon);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Numbers are loaded when the contact has none. One number opens directly; several open a
     * chooser, listing all numbers for a new chat and only app numbers otherwise; none does
     * nothing.
     */
    private void openContactChat(Long contactId) {
        ZangiContact contact = getContactService().getContactByExtId(contactId);
        if (contact != null) {
            if (contact.getNumbers() == null || contact.getNumbers().size() == 0) {
                contact = ContactLoader.loadNumbers(ZangiApplication.getContext(), contact);
            }
            final String[] numbers = new String[contact.getNumbers().size()];
            for (int i = 0; i < contact.getNumbers().size(); i++) {
                numbers[i] = contact.getNumbers().get(i).getNumber();
            }

            if (numbers.length > 0) {
                if (numbers.length == 1) {
                    if (openChatWithNumber(numbers[0], contact)) {
                        removeContactPicker();
                    }
                } else {
                    ContactNumbersAdapter adapter = new ContactNumbersAdapter(getActivity(), contact,
                            conversation.isNewChat() ? ContactNumbersAdapter.DisplayMode.ALL : ContactNumbersAdapter.DisplayMode.ZANGI_CONTACTS);
                    AlertDialog.Builder builder = DialogUtils.createBuilder(getActivity());
                    builder.setTitle(R.string.choose_number);
                    final ZangiContact chosen = contact;
                    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            if (openChatWithNumber(numbers[item], chosen)) {
                                removeContactPicker();
                                getMessagingService().requestCurrentUserStatus();
                            }
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                    DialogUtils.styleDialog(dialog);
                }
            }
        }
    }

    /**
     * One timer, first tick at 500ms, then every second. Example: a notice sent at t is followed
     * by ticks at t+0.5 and t+1.5; at t+1.5 the 1.5s elapsed is ≥ 1s, so "not typing" is sent. The
     * else-if does one action per tick.
     */
    private void startTypingTimer() {
        if (typingTimer == null) {
            typingTimer = new NamedTimer("Typing timer");
            TimerTask cdt = new TimerTask() {
                @Override
                public void run() {
                    if (lastTypingTime > 0L && System.currentTimeMillis() - lastTypingTime >= 5000L) {
                        updateTypingStatus(-1);
                        lastTypingTime = -1L;
                    } else if (lastSendTime > 0L && System.currentTimeMillis() - lastSendTime >= 1000L) {
                        getMessagingService().sendTypingState(false);
                        lastSendTime = -1L;
                    }
                }
            };
            typingTimer.schedule(cdt, 500L, 1000L);
        }
    }

    /**
     * Redraws the one matching row rather than the whole list.
     */
    public void updateMessage(ZangiMessage message) {
        conversationAdapter.updateItem(message);
        Logger.debug(logTag, "!!!!!Update Message " + message.toJson());
    }

    /**
     * Sends a seen receipt, then swaps the row with the old id for the stored message.
     */
    public void replaceMessage(String oldMsgId, ZangiMessage message) {
        sendSeen(conversation);
        conversationAdapter.replaceMessage(oldMsgId, message);
        Logger.debug(logTag, "!!!!!Replace Message ");
    }

    /**
     * Builds fresh receiver objects on every call and registers them with the activity. Callers
     * must release the previous set first, because the old objects in these fields are
     * overwritten. groupChatReceiver is registered with eight filters; unregisterReceiver removes
     * all of a receiver's filters in one call.
     */
    private void registerReceivers() {
        editDeleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String msgId = intent.getStringExtra("com.zalrebex.runo.SEND_EDIT_OR_DELETE_MSG_ID");
                // The delete flag defaults to true, so the cached text width is recalculated only
                // when the extra is explicitly false, meaning an edit.
                if (!intent.getBooleanExtra("com.zalrebex.runo.SEND_EDIT_OR_DELETE_MSG_ID_IS_DELETE", true)) {
                    recalculateMessageWidth(getConversationManager().getMessageById(msgId));
                }
                conversationAdapter.updateItem(getConversationManager().getMessageById(msgId));
                conversationAdapter.notifyDataSetChanged();
            }
        };

        // msgId1 is the row to replace and msgId2 the stored message that replaces it; other chats
        // are ignored.
        messageReplaceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String jid = intent.getStringExtra("com.zalrebex.runo.c_jid");
                String msgId = intent.getStringExtra("msgId1");
                String sendMsId = intent.getStringExtra("msgId2");
                if (jid != null && conversation != null && conversation.getJid() != null
                        && conversation.getJid().equals(jid)) {
                    ZangiMessage message = getConversationManager().getMessageById(sendMsId);
                    if (message != null) {
                        replaceMessage(msgId, message);
                    }
                }
            }
        };

        messageUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String jid = intent.getStringExtra("com.zalrebex.runo.c_jid");
                String msgId = intent.getStringExtra("msgId");
                if (jid != null && conversation != null && conversation.getJid() != null
                        && conversation.getJid().equals(jid)) {
                    // A known id updates that row. Otherwise the typing status is cleared and the
                    // first 50 messages reloaded; saveIncompleteText and sendEditedMessage send
                    // this action with only a jid.
                    ZangiMessage message = getConversationManager().getMessageById(msgId);
                    if (message != null) {
                        updateMessage(message);
                    } else {
                        lastTypingTime = -1L;
                        updateTypingStatus(-1);
                        setAdapterItems(loadMessages(conversation.getJid(), 50, 0, scrollToMessageId));
                    }
                }
            }
        };

        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only a finished download refreshes the message's row.
                if (intent.getBooleanExtra("download_complite", false)) {
                    String msgId = intent.getStringExtra("msg_id");
                    if (msgId != null && msgId.length() > 0) {
                        ZangiMessage message = getConversationManager().getMessageById(msgId);
                        if (message != null) {
                            updateMessage(message);
                        }
                    }
                }
            }
        };

        callPhoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Opens a chat with the number carried by the call-phone broadcast.
                if (intent.getBooleanExtra(Constants.CALL_PHONE, false)) {
                    startChat(intent.getStringExtra("com.zalrebex.runo.CALL_PHONE_NUMBER"));
                }
            }
        };

        // Handles seen receipts like message updates, and also reloads the side list when it is
        // open.
        seenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String jid = intent.getStringExtra("com.zalrebex.runo.c_jid");
                String msgId = intent.getStringExtra("msgId");
                if (jid != null && conversation != null && conversation.getJid() != null
                        && conversation.getJid().equals(jid)) {
                    ZangiMessage message = getConversationManager().getMessageById(msgId);
                    if (message != null) {
                        updateMessage(message);
                    } else {
                        lastTypingTime = -1L;
                        updateTypingStatus(-1);
                        setAdapterItems(loadMessages(conversation.getJid(), 50, 0, scrollToMessageId));
                    }
                }
                if (actionsView != null && actionsView.isActionsShown()) {
                    refreshSearchAdapter();
                }
            }
        };

        voiceUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.info(logTag, "voiceMsgUpdateResiver");
                conversationAdapter.updatePlayItems();
            }
        };

        messagesReceivedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ZangiMessage message = (ZangiMessage) intent.getSerializableExtra("message");
                // A message for the open chat is appended and answered with a seen receipt. A
                // message for another chat, or one arriving in a new chat, triggers an auto reply
                // when that setting is on.
                if (message != null && conversation != null && !conversation.isNewChat()
                        && conversation.getJid().equals(message.getChat())) {
                    if (conversation.getJid().equals(message.getChat())) {
                        lastTypingTime = -1L;
                        updateTypingStatus(-1);
                        conversationAdapter.addItem(message);
                        sendSeen(conversation);
                    } else {
                        lastTypingTime = -1L;
                        updateTypingStatus(-1);
                        setAdapterItems(loadMessages(conversation.getJid(), 50, 0, scrollToMessageId));
                        if (CallingFragmentActivity.chatScreenButtonsState && getActivity() != null) {
                            getActivity().sendBroadcast(new Intent(Constants.SHOW_CHAT_IN_VIDEO_CALL)
                                    .putExtra("com.zalrebex.runo.c_jid", conversation.getJid())
                                    .putExtra("show", false));
                            Logger.debug("SHOW_CHAT_IN_VIDEO_CALL  ", "CHATfalse");
                        }
                    }
                } else if (getConfigurationService().getBoolean(Constants.AUTO_REPLY, false)) {
                    getAutoReplyService().sendAutoReply();
                }
            }
        };

        messageSendReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onMessageSent(intent);
            }
        };

        // Only when GSM messages are enabled: the stored message is fetched by id and passed to
        // sendMessage as kind −1, which offers an SMS or an invite.
        notZangiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Constants.GSM_MESSAGES_ENABLED) {
                    ZangiMessage message = getConversationManager().getMessageById(
                            ((ZangiMessage) intent.getSerializableExtra("com.zalrebex.runo.SERIALIZABLE_OBJECT")).getMsgId());
                    if (message != null) {
                        sendMessage(-1, message, "", 0, message.getMsgId(), "", 0D, 0D);
                    }
                }
            }
        };

        // Validates the number, clears the current conversation and opens the number; an invalid
        // number ends in checkContactState's alert.
        newConversationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String number = intent.getStringExtra("com.zalrebex.runo.CALL_PHONE_NUMBER");
                String validNumber = validateNumber(number);
                if (checkContactState()) {
                    getMessagingService().setCurrentConversation(null);
                    openChatWithNumber(validNumber, null);
                }
            }
        };

        instMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean blocked = false;
                // Personal chats ignore these. A missing typing extra (−1) clears the time; 0 sets
                // it five seconds back so the timer clears the status; any other value stamps now
                // and starts the timer.
                if (!conversation.isPersonal()) {
                    int typing = intent.getIntExtra("com.zalrebex.runo.typing", -1);
                    InstantMessage instantMessage = (InstantMessage) intent.getSerializableExtra("com.zalrebex.runo.INST_MESSAGE_OBJECT");
                    if (typing != -1) {
                        if (typing == 0) {
                            lastTypingTime = System.currentTimeMillis() - 5000L;
                        } else {
                            lastTypingTime = System.currentTimeMillis();
                        }
                        startTypingTimer();
                    } else {
                        lastTypingTime = -1L;
                    }
                    Logger.debug("TIMER_TYPING", "TYPING TIME ======" + lastTypingTime);
                    Logger.debug("TIMER_TYPING", "TYPING STATUS ======" + typing);
                    if (conversation != null && conversation.getE164Number() != null
                            && RunoEngine.getInstance().getBlockService().getBlockedNumber(conversation.getE164Number()) != null) {
                        blocked = true;
                    }
                    // Online status is taken only from a sender matching this chat's number, and
                    // nothing is shown for a blocked number.
                    if (instantMessage != null && conversation != null && conversation.getE164Number() != null
                            && conversation.getE164Number().equals(ContactNameFormatter.getNumberFromJid(instantMessage.getFrom())) && !blocked) {
                        updateOnlineStatus(instantMessage);
                        Logger.debug(logTag, "!!!!!isOnline=" + instantMessage.getStatus());
                    }
                    if (!blocked) {
                        updateTypingStatus(typing);
                    }
                }
            }
        };

        contactListReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A contact list change refreshes the title and the add-contact item for this
                // chat's number.
                updateContactInfo(conversation.getE164Number());
            }
        };

        profilePictureReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only a picture change for this chat's own number refreshes the contact info.
                String number = intent.getStringExtra("com.zalrebex.runo.PROFILE_PICTURE_USER_NUMBER");
                if (conversation != null && number != null && number.equals(conversation.getE164Number())) {
                    updateContactInfo(conversation.getE164Number());
                }
            }
        };

        loginReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // After a successful login the peer's status is requested again.
                getMessagingService().requestCurrentUserStatus();
            }
        };

        mediaConvertReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MessagingService.MediaConvertState mediaState = (MessagingService.MediaConvertState) intent.getSerializableExtra("com.zalrebex.runo.MEDIA_FILE_STATE");
                int mediaProgress = intent.getIntExtra("com.zalrebex.runo.MEDIA_FILE_PROGRESS", -1);
                String msgId = intent.getStringExtra("com.zalrebex.runo.MESSAGE_ID");
                // Passes the compression state and progress (−1 when absent) to the row of that
                // message id.
                conversationAdapter.updateVideoCompressionItem(msgId, mediaState, mediaProgress);
            }
        };

        fullMemoryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Shows the full-memory alert with a button that opens storage settings.
                DialogUtils.showAlert(getContext(), R.string.titel_zangi, R.string.full_memory_text, R.string.close,
                        R.string.storage_settings_text, null, storageSettingsListener, true);
            }
        };

        groupChatReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String roomId = intent.getStringExtra("com.zalrebex.runo.GROUP_CHAT_ROOMID");
                Conversation conv = getConversationManager().getConversationByJid(roomId);
                // This action finishes the activity when it is about the open conversation, matched
                // by jid: the conversation may already be deleted from the store.
                if (intent.getAction().equals("com.zalrebex.runo.GROUP_CHAT_LEAVE_ROOM_DELETE_HIST")
                        && TextUtils.equals(getConversationJid(), intent.getStringExtra("com.zalrebex.runo.c_jid"))) {
                    getActivity().finish();
                }
                // For the open conversation, matched by id, the stored copy replaces the field
                // through setConversation. Only the listed actions also redraw group state; a
                // creation broadcast only refreshes the field.
                if (conv != null && conv.getConversationId().equals(conversation.getConversationId())) {
                    setConversation(conv);
                    switch (intent.getAction()) {
                        case "com.zalrebex.runo.GROUP_CHAT_JOIN_ROOM":
                        case "com.zalrebex.runo.GROUP_CHAT_LEAVE_ROOM":
                        case "com.zalrebex.runo.GROUP_CHAT_UPDATED":
                        case "com.zalrebex.runo.GROUP_CHAT_CHANGE_ROOM":
                        case "com.zalrebex.runo.GROUP_CHAT_CHANGE_ROOM_AVA":
                        case "com.zalrebex.runo.GROUP_CHAT_KICK_USER":
                            updateGroupState(conversation);
                            break;
                        default:
                            break;
                    }
                }
            }
        };

        registrationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.zalrebex.runo.ACTION_REGISTRATION_CHANGED".equals(intent.getAction())) {
                    ZangiRegistrationEventArgs args = (ZangiRegistrationEventArgs) intent.getParcelableExtra(ZangiEventArgs.EXTRA_EVENT_ARGS);
                    if (args == null) {
                        Logger.error(logTag, "Invalid event args");
                    } else {
                        Logger.debug(logTag, "ScreenChat Signal Receive " + args.getState() + "!!!!!!!!!!");
                        // Registration success sends a seen receipt for the open conversation
                        // again.
                        switch (args.getState()) {
                            case REGISTRATION_OK:
                                sendSeen(conversation);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        };

        voiceRecordingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                RecordingEvents.RecordingState recordingState = (RecordingEvents.RecordingState) intent.getSerializableExtra("com.zalrebex.runo.VOICE_RECORDING_STATE");
                // Recording start and stop broadcasts drive the countdown label and the mic blink.
                switch (recordingState) {
                    case RECORDING:
                        startRecordingTimer();
                        break;
                    case STOP_RECORDING:
                        stopRecordingTimer();
                        break;
                    default:
                        break;
                }
            }
        };

        zangiConversationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Replaces the field directly, so no draft is saved and no seen receipt goes out.
                if (getConversationJid() != null) {
                    Conversation conv = getConversationManager().getConversationByJid(getConversationJid());
                    if (conv != null) {
                        conversation = conv;
                    }
                }
            }
        };

        transferIdReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A trId of 0 or less is ignored, as is any transfer while a new chat has no jid.
                if (getConversationJid() != null && getConversationJid().equals(intent.getStringExtra("com.zalrebex.runo.c_jid"))) {
                    String msgId = intent.getStringExtra("msgId");
                    String relId = intent.getStringExtra("relId");
                    int trId = intent.getIntExtra("trId", 0);
                    if (trId > 0) {
                        conversationAdapter.transferIdCreated(msgId, relId, trId);
                    }
                }
            }
        };
        // A sticker image fetched after its row was drawn: the rows are drawn again to show it.
        stickerDownloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getBooleanExtra("download_complite", false)) {
                    conversationAdapter.notifyDataSetChanged();
                }
            }
        };
        // Each action has its own receiver except the eight group actions, which share
        // groupChatReceiver; the flag set after this lets unregisterReceivers run once.
        registerAppReceiver(contactListReceiver, new IntentFilter("com.zalrebex.runo.updateContactListUI"));
        registerAppReceiver(profilePictureReceiver, new IntentFilter("com.zalrebex.runo.PROFILE_PICTURE_INTENT"));
        registerAppReceiver(downloadReceiver, new IntentFilter(Constants.DOWNLOAD_PROGRESS_ACTION));
        registerAppReceiver(loginReceiver, new IntentFilter("com.zalrebex.runo.LOGIN_SUCCESS"));
        registerAppReceiver(notZangiReceiver, new IntentFilter("com.zalrebex.runo.NOT_ZANGI_USER"));
        registerAppReceiver(messagesReceivedReceiver, new IntentFilter("com.zalrebex.runo.XMPP_MESSAGES_RECEIVED"));
        registerAppReceiver(messageUpdateReceiver, new IntentFilter("com.zalrebex.runo.XMPP_MESSAGES_UPDATE"));
        registerAppReceiver(messageReplaceReceiver, new IntentFilter("com.zalrebex.runo.XMPP_MESSAGES_REPLACE"));
        registerAppReceiver(editDeleteReceiver, new IntentFilter("com.zalrebex.runo.SEND_EDIT_OR_DELETE_BROADCAST"));
        registerAppReceiver(messageSendReceiver, new IntentFilter("com.zalrebex.runo.XMPP_MESSAGES_SEND"));
        registerAppReceiver(callPhoneReceiver, new IntentFilter(Constants.CALL_PHONE_ACTION));
        registerAppReceiver(newConversationReceiver, new IntentFilter("com.zalrebex.runo.START_NEW_CONVERSATION"));
        registerAppReceiver(instMessageReceiver, new IntentFilter("com.zalrebex.runo.INST_MESSAGES_RECEIVED"));
        registerAppReceiver(seenReceiver, new IntentFilter("com.zalrebex.runo.INST_SEEN"));
        registerAppReceiver(voiceUpdateReceiver, new IntentFilter("com.zalrebex.runo.VOICE_MSG_UPDATE"));
        registerAppReceiver(mediaConvertReceiver, new IntentFilter("com.zalrebex.runo.MEDIA_FILE_CONVERT"));
        registerAppReceiver(fullMemoryReceiver, new IntentFilter("com.zalrebex.runo.FULL_MEMORY"));
        registerAppReceiver(groupChatReceiver, new IntentFilter("com.zalrebex.runo.GROUP_CHAT_JOIN_ROOM"));
        registerAppReceiver(groupChatReceiver, new IntentFilter("com.zalrebex.runo.GROUP_CHAT_LEAVE_ROOM"));
        registerAppReceiver(groupChatReceiver, new IntentFilter("com.zalrebex.runo.GROUP_CHAT_LEAVE_ROOM_DELETE_HIST"));
        registerAppReceiver(groupChatReceiver, new IntentFilter("com.zalrebex.runo.GROUP_CHAT_CREATED"));
        registerAppReceiver(groupChatReceiver, new IntentFilter("com.zalrebex.runo.GROUP_CHAT_KICK_USER"));
        registerAppReceiver(groupChatReceiver, new IntentFilter("com.zalrebex.runo.GROUP_CHAT_UPDATED"));
        registerAppReceiver(groupChatReceiver, new IntentFilter("com.zalrebex.runo.GROUP_CHAT_CHANGE_ROOM"));
        registerAppReceiver(groupChatReceiver, new IntentFilter("com.zalrebex.runo.GROUP_CHAT_CHANGE_ROOM_AVA"));
        registerAppReceiver(registrationReceiver, new IntentFilter("com.zalrebex.runo.ACTION_REGISTRATION_CHANGED"));
        registerAppReceiver(voiceRecordingReceiver, new IntentFilter("com.zalrebex.runo.VOICE_RECORDING"));
        registerAppReceiver(zangiConversationReceiver, new IntentFilter("com.zalrebex.runo.UPDATE_ZANGI_CONVERSATION"));
        registerAppReceiver(transferIdReceiver, new IntentFilter("com.zalrebex.runo.TRANSFER_ID_CREATED_RECEIVER"));
        registerAppReceiver(stickerDownloadReceiver, new IntentFilter(AppConfig.stickerDownloadBroadcast));
        receiversRegistered = true;
    }

    // receivers here only listen to broadcasts sent by this application
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            // 0x4 is Context.RECEIVER_NOT_EXPORTED
            getActivity().registerReceiver(receiver, filter, 0x4);
        } else {
            getActivity().registerReceiver(receiver, filter);
        }
    }

    /**
     * On the executor: the message text is converted to HTML markup and parsed with the image
     * getter, spans are applied, and its cached width is dropped and calculated again for the
     * edited text.
     */
    private void recalculateMessageWidth(final ZangiMessage message) {
        ZangiApplication.getMainExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                StringBuilder builder = new StringBuilder();
                DateUtils.convertToHtml(message.getMsg(), builder);
                Spanned spanned = Html.fromHtml(builder.toString(), new HtmlImageGetter(getResources(), false), null);
                AnimationUtils.applySpans(builder, spanned);
                conversationAdapter.getDynamicWidthMap().remove(message.getMsgId());
                conversationAdapter.calculatewidth(message.getMsgId(), message.getTime(), spanned);
            }
        });
    }

    /**
     * A saved contact gives the title and ext id; otherwise the title comes from the profile of
     * the normalized number. The add-contact item shows only for an unknown number.
     */
    private void updateContactInfo(String jid) {
        if (jid != null && !jid.isEmpty()) {
            ZangiContact contact = RunoEngine.getInstance().getContactService().getContactByNumber(jid);

            addContactVisible = contact == null;
            setAddContactVisible(addContactVisible);
            if (contact != null) {
                conversation.setName(contact.getName());
                conversation.setExtId(contact.getExtId());
                if (activityCallbacks != null) {
                    activityCallbacks.setTitle(contact.getName());
                }
            } else if (activityCallbacks != null) {
                String normal = ContactNameFormatter.normalizeNumber(conversation.getDisplayNumber(), ContactNameFormatter.getCountryCode(), false);
                Profile profile = RunoEngine.getInstance().getProfileService().getProfile(normal);
                String title = ContactNameUtils.getDisplayName(profile, conversation.getDisplayNumber());
                activityCallbacks.setTitle(formatPersonalTitle(title));
            }
        }
    }

    /**
     * Releases every receiver made by registerReceivers, once per registration; registerReceivers
     * replaces the objects afterwards.
     */
    private void unregisterReceivers() {
        if (!receiversRegistered) {
            return;
        }
        receiversRegistered = false;
        if (contactListReceiver != null) {
            getActivity().unregisterReceiver(contactListReceiver);
        }
        if (profilePictureReceiver != null) {
            getActivity().unregisterReceiver(profilePictureReceiver);
        }
        if (downloadReceiver != null) {
            getActivity().unregisterReceiver(downloadReceiver);
        }
        if (loginReceiver != null) {
            getActivity().unregisterReceiver(loginReceiver);
        }
        if (notZangiReceiver != null) {
            getActivity().unregisterReceiver(notZangiReceiver);
        }
        if (messagesReceivedReceiver != null) {
            getActivity().unregisterReceiver(messagesReceivedReceiver);
        }
        if (messageUpdateReceiver != null) {
            getActivity().unregisterReceiver(messageUpdateReceiver);
        }
        if (messageReplaceReceiver != null) {
            getActivity().unregisterReceiver(messageReplaceReceiver);
        }
        if (editDeleteReceiver != null) {
            getActivity().unregisterReceiver(editDeleteReceiver);
        }
        if (messageSendReceiver != null) {
            getActivity().unregisterReceiver(messageSendReceiver);
        }
        if (callPhoneReceiver != null) {
            getActivity().unregisterReceiver(callPhoneReceiver);
        }
        if (newConversationReceiver != null) {
            getActivity().unregisterReceiver(newConversationReceiver);
        }
        if (instMessageReceiver != null) {
            getActivity().unregisterReceiver(instMessageReceiver);
        }
        if (seenReceiver != null) {
            getActivity().unregisterReceiver(seenReceiver);
        }
        if (voiceUpdateReceiver != null) {
            getActivity().unregisterReceiver(voiceUpdateReceiver);
        }
        if (mediaConvertReceiver != null) {
            getActivity().unregisterReceiver(mediaConvertReceiver);
        }
        if (fullMemoryReceiver != null) {
            getActivity().unregisterReceiver(fullMemoryReceiver);
        }
        if (groupChatReceiver != null) {
            getActivity().unregisterReceiver(groupChatReceiver);
        }
        if (registrationReceiver != null) {
            getActivity().unregisterReceiver(registrationReceiver);
        }
        if (voiceRecordingReceiver != null) {
            getActivity().unregisterReceiver(voiceRecordingReceiver);
        }
        if (zangiConversationReceiver != null) {
            getActivity().unregisterReceiver(zangiConversationReceiver);
        }
        if (transferIdReceiver != null) {
            getActivity().unregisterReceiver(transferIdReceiver);
        }
        if (stickerDownloadReceiver != null) {
            getActivity().unregisterReceiver(stickerDownloadReceiver);
        }
    }

    /**
     * Status 1 shows online, 0 last visit with its time, 2 the tap-for-info line; system chats
     * keep their status.
     */
    private void updateOnlineStatus(InstantMessage msg) {
        if (!conversation.isSystemChat()) {
            if (msg.getStatus() == 1) {
                if (activityCallbacks != null) {
                    activityCallbacks.setStatus(ChatStatus.ONLINE, -1);
                }
            } else if (msg.getStatus() == 0) {
                if (activityCallbacks != null) {
                    activityCallbacks.setStatus(ChatStatus.LAST_VISIT, msg.getLastActivity());
                }
            } else if (msg.getStatus() == 2 && activityCallbacks != null) {
                activityCallbacks.setStatus(ChatStatus.TAB_FOR_INFO, -1);
            }
        }
    }

    /**
     * Runs on the UI thread, so the typing timer can call it; 1 shows TYPING and every other
     * value, including −1, shows the previous status.
     */
    private void updateTypingStatus(final int type) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activityCallbacks != null) {
                        switch (type) {
                            case 0:
                                activityCallbacks.setStatus(ChatStatus.PREV, -1);
                                break;
                            case 1:
                                activityCallbacks.setStatus(ChatStatus.TYPING, -1);
                                break;
                            default:
                                activityCallbacks.setStatus(ChatStatus.PREV, -1);
                                break;
                        }
                    }
                }
            });
        }
    }

    /**
     * Appends the stored sent message when the broadcast is for the open chat.
     */
    private void onMessageSent(Intent intent) {
        String jid = intent.getStringExtra("com.zalrebex.runo.c_jid");
        String msgId = intent.getStringExtra("msgId");
        if (jid != null && conversation != null && conversation.getJid() != null && conversation.getJid().equals(jid)) {
            ZangiMessage message = getConversationManager().getMessageById(msgId);
            if (message != null) {
                conversationAdapter.addItem(message);
            }
        }
    }

    /**
     * The third argument is the message id, passed on as smsDescription; the buttons send an SMS,
     * invite the number, or do nothing.
     */
    private void showNotZangiDialog(final String number, final String message, final String smsDescription) {
        DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
            }
        };
        DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                sendGsmMessage(number, message, smsDescription);
            }
        };
        DialogInterface.OnClickListener invite = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                inviteNumber(number);
            }
        };

        DialogUtils.showThreeButtonAlert(getActivity(), R.string.titel_not_zangi_number, R.string.send_GSM_message, R.string.send,
                R.string.invite_btn, R.string.cancel, ok, invite, cancel, true);
    }

    /**
     * The HTTP request runs on the executor with the send button disabled. Body "OK" broadcasts
     * delivery; any other body is an error; no body with the message "Not enough credit" shows the
     * credit alert. The button is enabled again in every case.
     */
    private void sendGsmMessage(final String number, final String message, final String smsDescription) {
        new AsyncTask<String, String, ServiceResult<String>>() {
            @Override
            protected ServiceResult<String> doInBackground(String... params) {
                return HttpServiceClient.getInstance().sendSms(number, message, false);
            }

            @Override
            protected void onPostExecute(ServiceResult<String> result) {
                super.onPostExecute(result);
                if (result == null) {
                    showInfo(R.string.error_message);
                } else if (result.getBody() != null) {
                    if (result.getBody().equals("OK")) {
                        getActivity().sendBroadcast(new Intent("com.zalrebex.runo.XMPP_MESSAGE_IS_DELIVERED"));
                    } else {
                        showInfo(R.string.error_message);
                    }
                } else if (result.getMessage().equals("Not enough credit")) {
                    showInfoWithTitle(R.string.not_enough_credit, R.string.titel_zangi);
                } else {
                    showInfo(R.string.error_message);
                }
                enableSendButton();
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                disableSendButton();
            }
        }.executeOnExecutor(ZangiApplication.getMainExecutorService(), new String[0]);
    }

    /**
     * Unchanged text just leaves edit mode. Changed text updates the row and the store, then
     * builds an edit notice (type code 22) pointing at the original through rel, with its time and
     * conversation id. Personal chats only store the notice.
     */
    private void sendEditedMessage() {
        if (checkContactState()) {
            lastSendTime = -1L;
            String messageBody = "";
            if (messageInput.getText() != null) {
                messageBody = messageInput.getText().toString();
            }

            if (messageBody.trim().length() != 0) {
                Logger.debug(logTag, "!!!!! sendMessage XMPP_MESSAGES_SAVED");
                ZangiMessage message = getConversationManager().getMessageById(editMessageId);
                if (messageBody.equals(message.getMsg())) {
                    conversationAdapter.finishEdit();
                    setEditMode(false);
                    messageInput.setText("");
                    messageInput.setTag("");
                } else {
                    message.setMsg(messageBody);
                    message.setEdited(true);
                    conversationAdapter.updateItem(message);
                    conversationAdapter.notifyDataSetChanged();
                    getConversationManager().updateEditedMessage(message);

                    // edit notification sent to the other side
                    ZangiMessage editMessage = new ZangiMessage();
                    editMessage.setTo(conversation.getJid());
                    editMessage.setChat(conversation.getJid());
                    editMessage.setFrom(getMyJid());
                    editMessage.setIncoming(false);
                    editMessage.setGroup(conversation.isGroup());
                    editMessage.setMsg(messageBody);
                    editMessage.setMsgTypeByInt(22);
                    editMessage.setMsgInfo("");
                    editMessage.setRel(editMessageId);
                    // A fresh id made of "msgId" and the current millisecond time.
                    editMessage.setMsgId("msgId" + String.valueOf(System.currentTimeMillis()));
                    editMessage.setTime(message.getTime());
                    editMessage.setConvId(message.getConvId());
                    editMessage.setPersonal(conversation.getJid().equals(getMyJid()));
                    recalculateMessageWidth(message);
                    getMessagingService().storeOutgoingMessage(editMessage);
                    if (!editMessage.isPersonal()) {
                        getMessagingService().sendMessage(editMessage);
                    }

                    messageInput.setText("");
                    messageInput.setTag("");
                    conversationAdapter.finishEdit();
                    setEditMode(false);

                    // When the edited message is the last one, an update broadcast lets the chat
                    // lists refresh their preview.
                    if (getConversationManager().getLastMessage(conversation.getJid()).getId() == message.getId()) {
                        Intent intent = new Intent("com.zalrebex.runo.XMPP_MESSAGES_UPDATE");
                        intent.putExtra("com.zalrebex.runo.c_jid", conversation.getJid());
                        ZangiApplication.getContext().sendBroadcast(intent);
                    }
                }
            }
        }
    }

    /**
     * Whitespace-only text is ignored; clearing the input afterwards runs the watcher, which hides
     * the send button.
     */
    private void sendInputText() {
        if (checkContactState()) {
            lastSendTime = -1L;
            String messageBody = "";
            if (messageInput.getText() != null) {
                messageBody = messageInput.getText().toString();
            }

            if (messageBody.trim().length() != 0) {
                Logger.debug(logTag, "!!!!! sendMessage XMPP_MESSAGES_SAVED");
                System.currentTimeMillis();
                getMessagingService().createTextMessage(conversation.getJid(), messageBody, conversation.isGroup());
                messageInput.setText("");
                messageInput.setTag("");
            }
        }
    }

    /**
     * Coordinates are joined as "lat*lng", e.g. 40.1 and 44.5 → "40.1*44.5", and the new message
     * is added to the list at once.
     */
    public void sendLocation(double latCoord, double lngCoord) {
        setConversation(getMessagingService().getCurrentConversation());
        if (checkContactState()) {
            ZangiMessage message = getMessagingService().createLocationMessageTo(conversation.getJid(), latCoord + "*" + lngCoord, conversation.isGroup(), "");
            conversationAdapter.addItem(message);
        }
    }

    /**
     * The conversation is refreshed from the messaging service before sending, as in the other
     * send helpers.
     */
    public void sendSticker(String stickerId) {
        setConversation(getMessagingService().getCurrentConversation());
        if (checkContactState()) {
            getMessagingService().sendFileToCurrentChat(stickerId, conversation.isGroup());
            com.b.a.m.a("Send sticker", com.b.a.o.Info);
        }
    }

    private void sendFile(ZangiMessage message) {
        setConversation(getMessagingService().getCurrentConversation());
        if (checkContactState() && conversation != null) {
            getMessagingService().sendFileMessage(message);
            com.b.a.m.a("Send file", com.b.a.o.Info);
        }
    }

    /**
     * Builds an outgoing clip with type code 4; the duration in seconds is both text and info.
     * Example: 7 seconds with no id at time T → text "7", id "msgId" + T.
     */
    private void sendVoice(String filePath, int total, String msgId) {
        setConversation(getMessagingService().getCurrentConversation());
        if (checkContactState() && conversation != null) {
            ZangiMessage message = new ZangiMessage();
            message.setTo(conversation.getJid());
            message.setChat(conversation.getJid());
            message.setIncoming(false);
            message.setGroup(conversation.isGroup());
            message.setFilePath(filePath);

            long currentTimestamp = System.currentTimeMillis();
            message.setTime(currentTimestamp);
            message.setMsg(String.valueOf(total));
            message.setMsgInfo(String.valueOf(total));
            String id = msgId;
            if (msgId == null) {
                id = String.valueOf(currentTimestamp);
            }
            message.setMsgId("msgId" + id);
            message.setMsgTypeByInt(4);

            getMessagingService().sendAudioFile(message);
            com.b.a.m.a("Send file", com.b.a.o.Info);
        }
    }

    /**
     * The picker is removed on the UI thread; the chat then opens with the validated number and
     * the peer's status is requested.
     */
    private void onNumberEntered(String jid) {
        Logger.debug(logTag, "!!!!!Input focus lost" + jid);
        Activity activity = getActivity();
        if (jid != null && jid.length() > 0 && jid.length() != 0) {
            String number = validateNumber(jid);
            if (checkContactState()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        removeContactPicker();
                    }
                });
                openChatWithNumber(number, null);
                getMessagingService().requestCurrentUserStatus();
            }
        }
    }

    /**
     * Also sends a typing state equal to the flag, so entering edit mode tells the other side
     * "typing" and leaving it sends "not typing".
     */
    public void setEditMode(boolean editMode) {
        if (editMode) {
            editMessageContainer.setVisibility(View.VISIBLE);
        } else {
            editMessageContainer.setVisibility(View.GONE);
        }
        getMessagingService().sendTypingState(editMode);
        this.editMode = editMode;
    }

    private void disableSendButton() {
        sendButton.setEnabled(false);
    }

    private void enableSendButton() {
        sendButton.setEnabled(true);
    }

    public void toggleKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInputFromWindow(mainLayout.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Unlike closePanels, this ignores pendingClose, never collapses search, and checks visibility
     * after closing the keyboard.
     */
    public boolean hideBottomPanels() {
        if (keyboardOpen) {
            showBottomView(bottomViewContainer, BottomViewType.HIDE_ALL);
        }
        boolean closed = isBottomVisible();
        if (closed) {
            hideBottomView();
        }
        return closed;
    }

    /**
     * Groups are VALID as they are. Other jids are normalized with the device country code; null
     * means INVALID, success shows the call item. It returns the normalized number, or null for
     * empty input without changing the state.
     */
    private String validateNumber(String jid) {
        if (jid != null && jid.length() != 0) {
            if (conversation.isGroup()) {
                contactState = ContactState.VALID;
            } else {
                jid = ContactNameFormatter.normalizeNumber(jid, ContactNameFormatter.getCountryCode(), false);
                if (jid == null) {
                    contactState = ContactState.INVALID;
                } else {
                    contactState = ContactState.VALID;
                    callVisible = true;
                    setCallMenuVisible(callVisible);
                }
            }
        } else {
            jid = null;
        }
        return jid;
    }

    /**
     * With an attached activity it returns true only for VALID; null and INVALID show an alert and
     * return false. UI work is posted through runOnUiThread so executor threads can call it.
     */
    private boolean checkContactState() {
        boolean result = false;

        Activity activity = getActivity();
        if (activity != null) {
            if (contactState == null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showAlert(R.string.titel_empty_field, R.string.enter_contact_number);
                    }
                });
            } else {
                switch (contactState) {
                    case VALID:
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callVisible = true;
                                setCallMenuVisible(callVisible);
                            }
                        });
                        break;
                    case INVALID:
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showAlert(R.string.titel_zangi, R.string.invalid_number);
                            }
                        });
                        return result;
                    default:
                        break;
                }
                result = true;
            }
        }
        return result;
    }

    public boolean isInVideoCall() {
        Logger.debug(logTag, "isInVideo" + CallingFragmentActivity.chatScreenButtonsState);
        return CallingFragmentActivity.chatScreenButtonsState;
    }

    @Override
    public void onContentStateChanged(ActionsContentView view, boolean opened) {
        view.getContentController().setIgnoreTouchEvents(!opened);
        if (!opened) {
            refreshSearchAdapter();
            closePanels(true);
        }
        setInputEnabled(opened);
    }

    private void setInputEnabled(boolean opened) {
        emotionsButton.setEnabled(opened);
        transferButton.setEnabled(opened);
        messageInput.setEnabled(opened);
        voiceButton.setEnabled(opened);
        galleryButton.setEnabled(opened);
        takePhotoButton.setEnabled(opened);
        locationButton.setEnabled(opened);
    }

    @Override
    public void onContentStateInAction(ActionsContentView view, boolean opened) {
    }

    @Override
    public void onContentOffsetChanged(ActionsContentView view, float offset, float angle) {
    }

    /**
     * Dispatches by kind: −1 SMS offer, 0 text or edit, 1 file, 2 voice (smsBody path,
     * maxSMSLength duration, msgId), 3 sticker (id in smsDescription), 4 location. The send button
     * is disabled around the dispatch and the side list refreshed after every call.
     */
    public void sendMessage(int chatStatus, ZangiMessage message, String smsBody, int maxSMSLength, String msgId, String smsDescription, double latCoord, double lngCoord) {
        disableSendButton();
        switch (chatStatus) {
            case -1:
                showNotZangiDialog(ContactNameFormatter.getNumberFromJid(message.getTo()), message.getMsg(), message.getMsgId());
                break;
            case 0:
                // The same 15000-character limit as the text watcher.
                if (messageInput.length() <= 15000) {
                    if (editMode) {
                        sendEditedMessage();
                        break;
                    }
                    sendInputText();
                    break;
                }
                Toast.makeText(getContext(), getResources().getString(R.string.character_limit), Toast.LENGTH_SHORT).show();
                break;
            case 1:
                sendFile(message);
                break;
            case 2:
                sendVoice(smsBody, maxSMSLength, msgId);
                break;
            case 3:
                sendSticker(smsDescription);
                break;
            case 4:
                sendLocation(latCoord, lngCoord);
                break;
            default:
                break;
        }
        enableSendButton();
        refreshAfterSend();
    }

    /**
     * With the side list, a top row for another number reloads the whole list so this chat moves
     * up; otherwise the top row is updated in place from the last conversation. The side list is
     * created in onHistoryLoaded.
     */
    private void refreshAfterSend() {
        if (actionsEnabled) {
            if (chatHistoryFragment.getAdapter().getItemCount() > 0) {
                Object first = chatHistoryFragment.getAdapter().getItem(0);
                if (first instanceof Conversation && !((Conversation) first).getPhoneNumber().equals(conversation.getPhoneNumber())) {
                    refreshSearchAdapter();
                } else {
                    Conversation conv = getConversationManager().getLastConversation();
                    chatHistoryFragment.getAdapter().updateItem(conv, true);
                }
            } else {
                refreshSearchAdapter();
            }
        } else {
            refreshSearchAdapter();
        }
    }

    /**
     * Runs on the main thread after HistoryLoader: scrolls to the target, adds the side list once,
     * wires the buttons, sets the title and group or personal status, registers receivers and
     * closes the side list.
     */
    private void onHistoryLoaded(String title) {
        if (getActivity() != null && this != null) {
            messageListFragment.scrollToMessage(scrollToMessageId);
            if (actionsEnabled && chatHistoryFragment == null) {
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                chatHistoryFragment = (ChatHistoryFragment) Fragment.instantiate(getContext(), ChatHistoryFragment.class.getName());
                chatHistoryFragment.setScreen(ChatHistoryFragment.ScreenType.SCREEN_CHAT, null);
                chatHistoryFragment.setClickListener(new ChatHistoryListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        Object obj = chatHistoryFragment.getAdapter().getItem(position);
                        if (actionsEnabled && obj instanceof Conversation) {
                            Conversation conv = (Conversation) obj;
                            if (conv.getUnreadCount() > 0) {
                                conv.setUnreadCount(0);
                            }
                            conv.setActive(true);
                            // Switching to another chat saves the draft here and sets the skip
                            // flag, so onConversationChange does not save it again; initChat and
                            // updateBackground then load the new chat.
                            if (!conv.getJid().equals(conversation.getJid())) {
                                saveIncompleteText(conversation, messageInput.getText());
                                skipIncompleteSave = true;
                                getMessagingService().setCurrentConversation(conv);
                                lastTypingTime = -1L;
                                updateTypingStatus(-1);
                                initChat();
                                updateBackground();
                            }
                        }
                    }
                });
                Bundle args = new Bundle();
                args.putBoolean("com.zalrebex.runo.HAS_OPTIONS_MENU", false);
                chatHistoryFragment.setArguments(args);
                transaction.add(R.id.msg_history_list_holder, chatHistoryFragment);
                transaction.commitAllowingStateLoss();
            }
            setupInputButtons();
            if (activityCallbacks != null && conversation != null && !conversation.isNewChat()) {
                activityCallbacks.setTitle(formatPersonalTitle(title));
            }
            conversationAdapter.setDisplayName(title);
            setAddContactVisible(addContactVisible);
            if (!conversation.isPersonal()) {
                updateGroupState(conversation);
            } else {
                activityCallbacks.setStatus(ChatStatus.PERSONAL, -1);
            }
            registerReceivers();
            handleBackPressed();
            Logger.debug(logTag, "HISTORY_TIME 2 = " + (System.currentTimeMillis() - startTime));
        }
    }

    /**
     * Personal chats only: with no profile, or when the profile name is just this chat's number,
     * the title is "you"; otherwise the name followed by "(you)".
     */
    private String formatPersonalTitle(String title) {
        if (conversation.isPersonal()) {
            Profile profile = RunoEngine.getInstance().getProfileService().getMyProfile();
            if (profile == null) {
                title = getResources().getString(R.string.you);
            } else {
                String name = ContactNameUtils.getDisplayName(profile, profile.getNumber());
                if (ContactNameFormatter.toPlainNumber(name).equals(conversation.getPhoneNumber())) {
                    title = getResources().getString(R.string.you);
                } else {
                    title = name.concat(" " + getResources().getString(R.string.bracket_you));
                }
            }
        }
        return title;
    }

    private int getKeyboardHeightValue() {
        return keyboardHeight;
    }

    private void setKeyboardHeight(int kh) {
        keyboardHeight = kh;
    }

    /**
     * Stored height, floored at 150dp: at density 2 the floor is 300 px, so a stored 250 becomes
     * 300.
     */
    private void loadKeyboardHeight() {
        int def = DimenUtils.dpToPx(150);
        keyboardHeight = getConfigurationService().getInt(Constants.KEYBOARD_HEIGHT, def);
        if (keyboardHeight < def) {
            keyboardHeight = def;
        }
    }

    private void addKeyboardListener() {
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
    }

    /**
     * Removing the listener also marks the keyboard closed.
     */
    private void removeKeyboardListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
        } else {
            rootView.getViewTreeObserver().removeGlobalOnLayoutListener(keyboardLayoutListener);
        }
        keyboardOpen = false;
    }

    /**
     * Sizes the panel container to the measured keyboard so panels and keyboard take the same
     * space.
     */
    private void setBottomContainerHeight(int kh) {
        bottomViewContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, kh));
        bottomViewContainer.requestLayout();
        bottomViewContainer.invalidate();
        bottomViewContainer.refreshDrawableState();
    }

    /**
     * Finds the recent entry for the plain number, or makes one stamped now, and opens the shared
     * screen with it in both the static arguments and the intent.
     */
    public void openRecentInfo(String contact) {
        contact = ContactNameFormatter.toPlainNumber(contact);
        RecentItem item = null;

        List<RecentItem> recents = getRecentService().getRecents(false);

        for (RecentItem recent : recents) {
            if (recent.getNumber().equals(contact)) {
                recent.setNumber(contact);
                item = recent;
                break;
            }
        }

        if (item == null) {
            item = new RecentItem();
            item.setNumber(contact);
            item.setDate(System.currentTimeMillis());
        }

        MainZangiActivity.getArguments().putSerializable(Constants.RECENT_ITEM, item);
        getScreenService().showFragmentWithIntent(SharedScreenFragment.class, new Intent().putExtra(Constants.RECENT_ITEM, item), null, Boolean.valueOf(false));
    }

    /**
     * System chats hide the input and one-to-one chats show it. Groups hide the call item, show
     * the title and member count, and keep the input only if the member list contains new
     * GroupMember(my jid, GROUP_OWNER) as judged by GroupMember.equals.
     */
    private void updateGroupState(Conversation conv) {
        if (conv.isSystemChat()) {
            messageSendingLayout.setVisibility(View.GONE);
        } else if (!conv.isGroup()) {
            messageSendingLayout.setVisibility(View.VISIBLE);
        } else {
            setCallMenuVisible(false);
            GroupChatInfo hub = conv.getGroupInfo();
            if (activityCallbacks != null) {
                activityCallbacks.setTitle(conv.getDisplayNumber());
                activityCallbacks.setStatus(ChatStatus.GROUP, hub.getMembers().size() + " " + getString(R.string.members_lowercase_text));
            }
            if (conv.getGroupInfo().getMembers().contains(new GroupMember(getMyJid(), GroupMember.GroupMemberType.GROUP_OWNER))) {
                messageSendingLayout.setVisibility(View.VISIBLE);
            } else {
                messageSendingLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A custom path that is not the default gives CUSTOM_BG, or NO_BG when it starts with "def";
     * otherwise DEF_BG. A type change from an earlier applied type, or a new custom path, reloads
     * through BackgroundLoader; otherwise the default or plain background is set directly.
     */
    private void updateBackground() {
        if (conversation != null) {
            Conversation conversationTmp = getMessagingService().getCurrentConversation();
            if (conversationTmp != null) {
                conversation = conversationTmp;
            }

            String background = "";
            BackgroundType bType = BackgroundType.DEF_BG;
            if (conversation.getBackgroundPath() != null && conversation.getBackgroundPath().length() > 0
                    && !conversation.getBackgroundPath().equals(ZangiMainApplication.getDefaultBackgroundPath())) {
                background = conversation.getBackgroundPath();
                bType = BackgroundType.CUSTOM_BG;

                if (background.startsWith("def")) {
                    bType = BackgroundType.NO_BG;
                }
            }

            boolean reload = !(bType.equals(backgroundType) || backgroundType.equals(BackgroundType.INITIAL_BG));
            if (!reload && bType.equals(BackgroundType.CUSTOM_BG) && !conversation.getBackgroundPath().equals(previousBackground)) {
                reload = true;
            }

            if (reload) {
                BackgroundLoader bgl = new BackgroundLoader(false, background, bType);
                ZangiApplication.getMainExecutorService().submit(bgl);
            } else {
                switch (bType) {
                    case NO_BG:
                        backgroundImage.setImageDrawable(new ColorDrawable(getResources().getColor(R.color.extra_tab_bg_color)));
                        break;
                    case DEF_BG:
                        if (ZangiMainApplication.getDefaultBackground() != null) {
                            backgroundImage.setImageBitmap(ZangiMainApplication.getDefaultBackground());
                        }
                        break;
                    case CUSTOM_BG:
                        if (reload) {
                            BackgroundLoader bgl = new BackgroundLoader(false, background, bType);
                            ZangiApplication.getMainExecutorService().submit(bgl);
                        }
                        break;
                    default:
                        break;
                }
            }
            previousBackground = conversation.getBackgroundPath();
            backgroundType = bType;
        }
    }

    /**
     * An IllegalStateException from the adapter is logged and the list stays as it was.
     */
    public void setAdapterItems(List<ZangiMessage> messages) {
        try {
            if (conversationAdapter != null) {
                conversationAdapter.setItems(messages);
            }
        } catch (IllegalStateException e) {
            Logger.error(logTag, "setAdapterItems: " + e.getMessage());
        }
    }

    /**
     * Two nulls or equal conversations count as no change; any other change first runs
     * onConversationChange with the old and new values.
     */
    public void setConversation(Conversation conversation) {
        if (!((this.conversation == null && conversation == null)
                || (this.conversation != null && conversation != null && this.conversation.equals(conversation)))) {
            onConversationChange(this.conversation, conversation);
        }
        this.conversation = conversation;
    }

    /**
     * Saves the old draft unless skipped once, loads the new one with markup applied when any is
     * found, and sends a seen receipt for the new conversation.
     */
    public void onConversationChange(Conversation oldConv, Conversation newConv) {
        Logger.info(logTag, "__setIncompleteText__  onConversationChange()");

        if (!skipIncompleteSave) {
            saveIncompleteText(oldConv, messageInput != null ? messageInput.getText() : "");
        } else {
            skipIncompleteSave = false;
        }

        if (messageInput != null) {
            String text = getIncompleteText(newConv);
            SpannableStringBuilder builder = new SpannableStringBuilder();
            if (DateUtils.applyMarkup(text, builder, getResources())) {
                DimenUtils.setSpannedText(messageInput, builder, null, TextView.BufferType.SPANNABLE);
            } else {
                messageInput.setText(text);
                messageInput.setSelection(text.length());
            }
        }
        sendSeen(newConv);
    }

    /**
     * On the executor; a conversation without a jid is skipped, and nothing is written or
     * broadcast when the draft is unchanged.
     */
    public void saveIncompleteText(final Conversation conv, final CharSequence text) {
        Runnable chatIncompleteTextSaveRunnable = new Runnable() {
            @Override
            public void run() {
                if (conv != null && !TextUtils.isEmpty(conv.getJid())) {
                    String incompleteText = text == null ? "" : text.toString();

                    if (!TextUtils.equals(conv.getDraftText(), incompleteText)) {
                        conv.setDraftText(incompleteText);
                        Logger.info(logTag, "__setIncompleteText__  SET  jid = " + conv.getJid() + " setIncompleteText = " + incompleteText);
                        getConversationManager().storeIncompleteText(conv.getConversationId(), incompleteText);

                        Intent intent = new Intent("com.zalrebex.runo.XMPP_MESSAGES_UPDATE");
                        intent.putExtra("com.zalrebex.runo.c_jid", conv.getJid());
                        ZangiApplication.getContext().sendBroadcast(intent);
                    }
                }
            }
        };

        ZangiApplication.getMainExecutorService().execute(chatIncompleteTextSaveRunnable);
    }

    /**
     * An empty string for a null conversation, a missing jid or a missing draft.
     */
    public String getIncompleteText(Conversation conv) {
        String incompleteText;
        if (conv != null && !TextUtils.isEmpty(conv.getJid())) {
            incompleteText = conv.getDraftText() == null ? "" : conv.getDraftText();
            Logger.info(logTag, "__setIncompleteText__  GET  jid = " + conv.getJid() + " setIncompleteText = " + incompleteText);
        } else {
            incompleteText = "";
        }
        return incompleteText;
    }

    /**
     * Real height minus usable height, e.g. 1920 − 1794 = 126 px; always 0 on Jelly Bean MR1 and
     * older.
     */
    public int getNavigationBarHeight(WindowManager manager) {
        int height;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Display defaultDisplay = manager.getDefaultDisplay();
            DisplayMetrics realMetrics = new DisplayMetrics();
            defaultDisplay.getRealMetrics(realMetrics);
            int realHeight = realMetrics.heightPixels;
            DisplayMetrics metrics = new DisplayMetrics();
            defaultDisplay.getMetrics(metrics);
            height = realHeight - metrics.heightPixels;
        } else {
            height = 0;
        }
        return height;
    }

    private void startAutoMessages() {
    }

    private void stopAutoMessages() {
    }

    /**
     * The flag selects the personal or the regular empty-chat hint.
     */
    public void hideEmptyInfo(boolean personal) {
        if (personal) {
            emptyPersonalInfoLayout.setVisibility(View.GONE);
        } else {
            emptyConvInfoLayout.setVisibility(View.GONE);
        }
    }

    public void showEmptyInfo(boolean personal) {
        if (personal) {
            emptyPersonalInfoLayout.setVisibility(View.VISIBLE);
        } else {
            emptyConvInfoLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * options holds string ids. Rows are built only from the five known ids, and a tapped row is
     * read back through its own item, so other ids in options are skipped.
     */
    private void showMessageOptions(final List<Integer> options, final ZangiMessage message) {
        List<BottomSheetAdapter.BottomSheetItem> items = new ArrayList<>();
        for (int i = 0; i < options.size(); i++) {
            switch (options.get(i).intValue()) {
                case R.string.copy_title_message:
                    items.add(new BottomSheetAdapter.BottomSheetItem(R.drawable.copy_message_grey, R.string.copy_title_message));
                    break;
                case R.string.delete:
                    items.add(new BottomSheetAdapter.BottomSheetItem(R.drawable.clear_button_grey, R.string.delete));
                    break;
                case R.string.edit:
                    items.add(new BottomSheetAdapter.BottomSheetItem(R.drawable.edit_profile_grey, R.string.edit));
                    break;
                case R.string.forward_title:
                    items.add(new BottomSheetAdapter.BottomSheetItem(R.drawable.forward_message_grey, R.string.forward_title));
                    break;
                case R.string.msg_status_info:
                    items.add(new BottomSheetAdapter.BottomSheetItem(R.drawable.info_message_grey, R.string.msg_status_info));
                    break;
                default:
                    break;
            }
        }
        BottomSheetAdapter adapter = new BottomSheetAdapter(getActivity(), items);
        optionsSheet = new OptionsBottomSheet();
        optionsSheet.setListener(new BottomSheetListener() {
            @Override
            public void onSheetItemSelected(int item) {
                // The tapped index is read back through items, so actions follow the rows actually
                // built rather than positions in options.
                switch (items.get(item).titleRes) {
                    case R.string.copy_title_message:
                        conversationAdapter.copyToClipboard(message);
                        break;
                    case R.string.delete:
                        conversationAdapter.deleteSelectedMessage(message);
                        break;
                    case R.string.edit:
                        conversationAdapter.editSelectedMessage(message);
                        break;
                    case R.string.forward_title:
                        conversationAdapter.forwardSelectedMessage(message);
                        break;
                    case R.string.msg_status_info:
                        conversationAdapter.showGroupMessageInfo(message);
                        break;
                    default:
                        break;
                }
            }
        });
        optionsSheet.setAdapter(adapter);
        if (!optionsSheet.isAdded()) {
            optionsSheet.show(getActivity().getSupportFragmentManager(), "asd");
        }
    }

    @Override
    public void onMessageLongClick(List<Integer> options, ZangiMessage message) {
        showMessageOptions(options, message);
    }

    /**
     * On the executor, each member becomes (name, "+number"): "me" for this user, else the contact
     * name, else the profile first name or "". The filter adapter is built on the main thread only
     * while attached.
     */
    public void loadGroupMembers() {
        final List<Pair<String, String>> calling = new ArrayList<>();
        final List listMember = conversation.getGroupInfo().getMembers();
        ZangiApplication.getMainExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < listMember.size(); i++) {
                    GroupMember member = (GroupMember) listMember.get(i);
                    boolean itMe = member.getJid().contains(getMyJid());
                    String value = member.getJid();
                    String name;
                    if (!itMe) {
                        ZangiContact contact = getContactService().getContactByNumber(value);
                        if (contact == null) {
                            Profile profile = getProfileService().getProfile(Utils.extractNumber(value));
                            name = profile != null && profile.getFirstName() != null ? profile.getFirstName() : "";
                        } else {
                            name = contact.getName();
                        }
                    } else {
                        name = getResources().getString(R.string.me_text);
                    }
                    String number = "+" + Utils.extractNumber(member.getJid());
                    Pair<String, String> pair = new Pair<>(name, number);
                    calling.add(pair);
                }

                ZangiApplication.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (getContext() != null) {
                            contactsAdapter = new FilterableContactsAdapter(getContext(), calling, contactFilterList);
                            contactsAdapter.setFilteredListViewCLickEvents(contactFilterListener);
                            contactFilterList.setAdapter(contactsAdapter);
                        }
                    }
                });
            }
        });
    }

    /**
     * Reads the unread count, marks messages read unless in a video call, and broadcasts the
     * badge. More than 50 unread loads unread + 3, e.g. 80 → 83, otherwise 50; results go to the
     * front of the main queue.
     */
    private class MessageLoader implements Runnable {
        MessageLoader() {
        }

        @Override
        public void run() {
            chatMessageCount = RunoEngine.getInstance().getConversationManager().getUnreadMessagesCount(conversation.getJid());
            conversationAdapter.setZangiChat(conversation, chatMessageCount);
            if (!isInVideoCall()) {
                getConversationManager().markMessagesRead(conversation.getJid());
                ZangiMainApplication.setAppIconBadge(getActivity());
                ((RunoEngine) RunoEngine.getInstance()).hideNotification(conversation.getJid());
                if (getActivity() != null) {
                    Intent intent = new Intent("com.zalrebex.runo.ScreenTabSms.badge");
                    intent.putExtra("com.zalrebex.runo.c_jid", conversation.getJid());
                    getActivity().sendBroadcast(intent);
                }
            }
            final List<ZangiMessage> listCopy = chatMessageCount > 50
                    ? loadMessages(conversation.getJid(), chatMessageCount + 3, 0, scrollToMessageId)
                    : loadMessages(conversation.getJid(), 50, 0, scrollToMessageId);
            final String fullName = ContactNameUtils.getDisplayName(getProfileService().getMyProfile(), ContactNameFormatter.getLocalNumber());
            mainHandler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    if (conversationAdapter != null) {
                        conversationAdapter.setMyFullName(fullName);
                        setAdapterItems(listCopy);
                        Logger.debug(logTag, "MESSAGE_TIME = " + (System.currentTimeMillis() - startTime));
                    }
                }
            });
        }
    }

    /**
     * Builds a two-layer crossfade: with no bitmap, from the current image to a plain colour; with
     * one, from the colour to the bitmap. After 500ms it runs for 200ms.
     */
    private class BackgroundLoader implements Runnable {
        private String path = "";
        private boolean cached;
        private BackgroundType backgroundType;

        BackgroundLoader(boolean cached, String path, BackgroundType backgroundType) {
            this.cached = cached;
            this.path = path;
            this.backgroundType = backgroundType;
        }

        @Override
        public void run() {
            Bitmap bg;

            switch (backgroundType) {
                case DEF_BG:
                    bg = ZangiMainApplication.getDefaultBackground();
                    break;
                case CUSTOM_BG:
                    bg = FileTypeUtils.getImageBitmap(path, cached);
                    break;
                default:
                    bg = null;
                    break;
            }

            final TransitionDrawable transitionDrawable = bg == null ? new TransitionDrawable(new Drawable[]{
                    backgroundImage.getDrawable() != null ? backgroundImage.getDrawable() : new ColorDrawable(getResources().getColor(R.color.extra_tab_bg_color)),
                    new ColorDrawable(getResources().getColor(R.color.extra_tab_bg_color)),
            }) : new TransitionDrawable(new Drawable[]{
                    new ColorDrawable(getResources().getColor(R.color.extra_tab_bg_color)),
                    new BitmapDrawable(getResources(), bg),
            });

            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (backgroundImage != null) {
                        backgroundImage.setImageDrawable(transitionDrawable);
                        transitionDrawable.startTransition(200);
                    }
                }
            }, 500L);
        }
    }

    /**
     * Takes the title from the contact, or from the profile of the normalized number; it requests
     * a profile when the number is not a registered app number, and for one-to-one chats.
     * Exceptions are only logged.
     */
    private class HistoryLoader implements Runnable {
        private final String jid;
        private final Activity activity;

        public HistoryLoader(Activity activity, String jid) {
            this.jid = jid;
            this.activity = activity;
        }

        @Override
        public void run() {
            try {
                Logger.debug(logTag, "HISTORY_TIME 0 = " + (System.currentTimeMillis() - startTime));
                if (activity != null) {
                    ZangiContact cont;
                    if (conversation.getContact() != null) {
                        cont = conversation.getContact();
                    } else {
                        cont = getContactService().getContactByNumber(conversation.getPhoneNumber());
                    }
                    String title = "";
                    if (cont != null) {
                        title = cont.getName();
                        conversation.setExtId(cont.getExtId());
                    } else {
                        String normal = ContactNameFormatter.normalizeNumber(conversation.getDisplayNumber(), ContactNameFormatter.getCountryCode(), false);
                        if (normal != null) {
                            title = ContactNameUtils.getDisplayName(RunoEngine.getInstance().getProfileService().getProfile(normal), conversation.getDisplayNumber());
                            ZangiNumber number = RunoEngine.getInstance().getContactService().getZangiNumber(normal);
                            if (number == null || !number.isZangi()) {
                                getProfileService().requestProfile(normal);
                            }
                            addContactVisible = !conversation.isGroup() && !conversation.isNewChat() && !conversation.isSystemChat();
                            if (addContactVisible) {
                                RunoEngine.getInstance().getProfileService().requestProfile(normal);
                            }
                        }
                    }
                    loadKeyboardHeight();
                    final String finalTitle = title;
                    mainHandler.postAtFrontOfQueue(new Runnable() {
                        @Override
                        public void run() {
                            Logger.debug(logTag, "HISTORY_TIME 1 = " + (System.currentTimeMillis() - startTime));
                            onHistoryLoaded(finalTitle);
                            getMessagingService().requestCurrentUserStatus();
                        }
                    });
                }
            } catch (Exception e) {
                Logger.debug(logTag, e.getMessage());
            }
        }
    }

    public interface KeyboardVisibilityListener {
        void onVisibilityChanged(boolean keyboardVisible);
    }

    /**
     * INITIAL_BG holds only until the first updateBackground; NO_BG is a plain colour, DEF_BG the
     * app default and CUSTOM_BG a file path.
     */
    public enum BackgroundType {
        INITIAL_BG,
        NO_BG,
        DEF_BG,
        CUSTOM_BG
    }

    /**
     * A null field means the number has not been checked yet.
     */
    enum ContactState {
        VALID,
        INVALID
    }

    /**
     * Names double as child-fragment tags, so each panel type is created once and reused.
     */
    private enum BottomViewType {
        EMOTIONS,
        GALLERY,
        CAMERA,
        LOCATION,
        FILE_TRANSFER,
        VOICE_RECORD,
        KEYBOARD,
        HIDE_ALL
    }

    /**
     * Passed to the activity's setStatus, with the extra argument carrying a time or a
     * member-count text where used.
     */
    public enum ChatStatus {
        ONLINE,
        TAB_FOR_INFO,
        LAST_VISIT,
        GROUP,
        SYSTEM_MESSAGE,
        TYPING,
        PREV,
        PERSONAL
    }

    /**
     * Chosen by showBottomView and run by animatePanel; DO_NOTHING leaves the panel where it is.
     */
    private enum PanelAnimation {
        SHOW,
        HIDE,
        DO_NOTHING,
        OPEN_KEYBOARD
    }

    /**
     * Read by togglePanel when collapsing with a panel visible; CLOSE brings up the gallery.
     */
    enum PanelAction {
        OPEN_KEYBOARD,
        OPEN_EMOTIONS,
        CLOSE
    }
}
