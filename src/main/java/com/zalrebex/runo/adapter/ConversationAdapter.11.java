package com.zalrebex.runo.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrebex.runo.R;
import com.zalrebex.runo.RunoEngine;
import com.zalrebex.runo.ZangiMainApplication;
import com.zalrebex.runo.extended.circularprogressbar.CircularProgressBar;
import com.zalrebex.runo.fragments.MessagesListFragment;
import com.zalrebex.runo.helpers.ActivityHelper;
import com.zalrebex.runo.mediabrowser.ApplicationGalleryBrowser;
import com.zalrebex.runo.screens.settings.free.minutes.FreeMinutesScreen;
import com.zalrebex.runo.screens.sms.ConversationFragment;
import com.zalrebex.runo.screens.sms.ScreenMap;
import com.zalrebex.runo.utils.DateUtils;
import com.zalrebex.runo.utils.DialogUtils;
import com.zalrebex.runo.utils.DimenUtils;
import com.zalrebex.runo.utils.TimeFormatter;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.http.MessagingService;
import com.zalrebex.zangi.core.d.AppConfig;
import com.zalrebex.zangi.core.d.ContactNameFormatter;
import com.zalrebex.zangi.core.d.Logger;
import java.util.ArrayList;
import java.util.List;

/**
 * List adapter for one conversation's messages. Each message kind and direction has its own holder
 * class, stored as the row view's tag, and the update methods cast the tag back by message type.
 */
public class ConversationAdapter extends BaseAdapter {

    private static final String TAG = ConversationAdapter.class.getSimpleName();

    private List<ZangiMessage> items = new ArrayList<ZangiMessage>();
    private Context mContext;
    private FragmentActivity mActivity;
    private MessagesListFragment listFragment;

    private ConversationFragment screenChat;

    private int unreadMessagesCount;
    private Conversation zangiChat;

    private ConversationMenu mMenu4Chat;
    private ConversationFragment mScreenChat;

    public void showGroupMessageInfo(ZangiMessage message) {
        showGroupMsgInfoScreen(message);
    }

    public void copyToClipboard(ZangiMessage message) {
        String text = message.getMsg();
        ActivityHelper.copyToClipboard(mActivity, "conversation_text", text);
    }

    public void deleteSelectedMessage(ZangiMessage message) {
        List<ZangiMessage> messages = new ArrayList<ZangiMessage>();
        messages.add(message);

        // "Delete everywhere" is offered only for the local user's own messages, in a chat that is
        // not a broadcast, while the time check still allows it. Everything else is deleted
        // locally without asking.
        if (message.getFrom().equals(ContactNameFormatter.getLocalNumber())
                && canDeleteEverywhere(messages) && !zangiChat.isBroadcast()) {
            showSuggestionDeleteMessage(messages);
        } else {
            deleteMessage(message);
        }
    }

    public void editSelectedMessage(ZangiMessage message) {
        editMessage(message);
    }

    public void forwardSelectedMessage(ZangiMessage message) {
        // The cached spanned HTML is cleared on the message before it is forwarded.
        message.setmSpannedHtml(null);
        forwardMessage(message);
    }

    /**
     * Decides whether a row shows a date header. Row 0 always does. A row right after the
     * UNREAD_INFO marker never does. Otherwise it does only when its date group differs from the
     * previous message's group.
     */
    private boolean isShowGroup(int position, String group)
    {
        boolean result = false;
        if(position == 0)
        {
            result = true;
        }
        else
        {
            ZangiMessage item = items.get(position - 1);
            if (item.getMsgType().equals(ZangiMessage.MessageType.UNREAD_INFO)) {
                result = false;
            } else {
                if (items.size() > position - 1) {
                    String prevgroup = getConversationGroup(item);
                    if(!prevgroup.equals(group))
                    {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Holders cache the views of a row so that updates can change them in place without a full
     * rebind.
     */
    public class TextIncomingHolder extends BaseHolder
    {
        public TextView messageText;
        public ImageView avatar;
        public TextView dateText;
        public LinearLayout container;
        public RelativeLayout bubble;
        public TextView timeText;
        public ImageView statusIcon;
        public TextView statusText;
    }

    public class TextOutgoingHolder extends BaseHolder
    {
        public TextView messageText;
        public TextView dateText;
        public LinearLayout bubbleLayout;
        public RelativeLayout bubble;
        public ImageView statusIcon;
        public TextView infoText;
    }

    public class LocationIncomingHolder extends BaseHolder
    {
        public ImageView mapImage;
        public ImageView pinIcon;
        public TextView addressText;
        public RelativeLayout cloudLayout;
        public TextView descriptionText;
        public RelativeLayout infoContainer;
        public TextView dateText;
    }

    public class SystemMessageHolder extends BaseHolder
    {
        public ImageView iconView;
        public TextView nameText;
        public RelativeLayout actionLayout;
        public TextView timeText;
        public RelativeLayout bubbleLayout;
    }

    /**
     * Base for rows that show download or upload progress. bindMessage loads the row's thumbnail.
     */
    public class MediaHolder extends BaseHolder
    {
        public ImageView avatarView;
        public ImageView cancelButton;
        public CircularProgressBar progressBar;
        public ImageView playButton;
        public TextView sizeText;

        // Loads the row's thumbnail; rows without one leave it empty.
        public void bindMessage(ZangiMessage message) {
        }
    }

    public class StickerIncomingHolder extends MediaHolder
    {
        public ImageView avatarImage;
        public ImageView stickerImage;
        public ProgressBar stickerProgress;
        public TextView nameText;
        public TextView dateText;
    }

    public class ImageIncomingHolder extends MediaHolder
    {
        public ImageView avatarImage;
        public TextView nameText;
        public ImageView thumbnail;
        public TextView dateText;
        public TextView captionText;
        public RelativeLayout bubble;
        public RelativeLayout bubbleLayout;

        @Override
        public void bindMessage(ZangiMessage message) {
            // Thumbnail messages load their picture by getRel(); all others load it by their own
            // message id. R.drawable.deletet_file is the fallback image.
            if (message.isThumbnailMessage())
            {
                thumbnailLoader.load(message.getRel(), thumbnail, R.drawable.deletet_file);
            }
            else
            {
                thumbnailLoader.load(message.getMsgId(), thumbnail, R.drawable.deletet_file);
            }
        }
    }

    public class ImageOutgoingHolder extends MediaHolder
    {
        public TextView captionText;
        public LinearLayout bubbleLayout;
        public ImageView thumbnailView;
        public TextView dateText;
        public RelativeLayout bubble;

        @Override
        public void bindMessage(ZangiMessage message) {
            thumbnailLoader.load(message.getMsgId(), thumbnailView, R.drawable.deletet_file);
        }
    }

    public class VideoIncomingHolder extends MediaHolder
    {
        public ImageView avatarImage;
        public TextView nameText;
        public ImageView thumbnailView;
        public TextView dateText;
        public TextView descriptionText;
        public RelativeLayout messageLayout;
        public RelativeLayout bubbleLayout;
        public TextView durationText;

        @Override
        public void bindMessage(ZangiMessage message) {
            // Same rule as for incoming images: getRel() for thumbnail messages, the message id
            // otherwise.
            if (message.isThumbnailMessage()) {
                thumbnailLoader.load(message.getRel(), thumbnailView, R.drawable.deletet_file);
            } else {
                thumbnailLoader.load(message.getMsgId(), thumbnailView, R.drawable.deletet_file);
            }
        }
    }

    public class VideoOutgoingHolder extends MediaHolder
    {
        public TextView nameText;
        public ImageView thumbnailView;
        public TextView dateText;
        public LinearLayout cloudFileLayout;
        public RelativeLayout bubble;

        @Override
        public void bindMessage(ZangiMessage message) {
            thumbnailLoader.load(message.getMsgId(), thumbnailView, R.drawable.deletet_file);
        }
    }

    public class VoiceIncomingHolder extends MediaHolder
    {
        public TextView contactName;
        public ImageView avatar;
        public TextView durationText;
        public ImageView voicePlayButton;
        public LinearLayout container;
        public RelativeLayout cloudLayout;
        public TextView dateText;
        public SeekBar seekBar;
        public ProgressBar voiceProgress;
    }

    public class VoiceOutgoingHolder extends MediaHolder
    {
        public TextView durationText;
        public TextView dateText;
        public LinearLayout cloudLayout;
        public RelativeLayout bubbleLayout;
        public ImageView voicePlayButton;
        public SeekBar seekBar;
        public ProgressBar voiceProgress;
    }

    public class AudioIncomingHolder extends MediaHolder
    {
        public ImageView avatarImage;
        public TextView nameText;
        public LinearLayout contentLayout;
        public RelativeLayout bubbleLayout;
        public ProgressBar playProgress;
        public SeekBar seekBar;
        public ImageView fileIcon;
        public ImageView actionButton;
        public TextView fileNameText;
        public TextView fileSizeText;
        public TextView durationText;
        public TextView dateText;
    }

    public class FileOutgoingHolder extends MediaHolder
    {
        public LinearLayout contentLayout;
        public ProgressBar playProgress;
        public SeekBar seekBar;
        public ImageView fileIcon;
        public ImageView actionButton;
        public TextView fileNameText;
        public TextView fileSizeText;
        public TextView durationText;
        public TextView dateText;
    }

    public class StickerOutgoingHolder extends BaseHolder
    {
        public ImageView avatarView;
        public TextView nameText;
    }

    private void onMapClickHandler(String coordinates) {
        try {
            // Coordinates come as "latitude*longitude". The asterisk is escaped because split
            // takes a regex. For example, "40.18*44.51" gives 40.18 and 44.51. A missing part or a
            // bad number throws; it is logged and no map opens.
            String[] array = coordinates.split("\\*");
            float latitude = Float.parseFloat(array[0]);
            float longitude = Float.parseFloat(array[1]);
            Intent intent = new Intent(mContext, ScreenMap.class);
            intent.putExtra("latitude", latitude);
            intent.putExtra("longitude", longitude);
            mContext.startActivity(intent);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage(), e);
        }
    }

    private void onPictureClickHandler(String jid,String messagId) {
        Intent intent = new Intent(mContext, ApplicationGalleryBrowser.class);
        intent.putExtra("message_jid",jid);
        intent.putExtra("message_id",messagId);
        mContext.startActivity(intent);
    }

    private String getConversationGroup(ZangiMessage message) {
        return TimeFormatter.format(message.getTime());
    }

    /**
     * Sets the conversation and the number of unread messages; isBroadcast() on this conversation
     * is read when deleting.
     */
    public void setZangiChat(Conversation zangiChat, int count) {
        this.zangiChat = zangiChat;
        unreadMessagesCount = count;
    }

    /**
     * Shows video compression progress on the visible outgoing video row with this id. Rows off
     * screen are not touched here.
     */
    public void updateVideoCompressionItem(String messageId, MessagingService.MediaConvertState state, int progress) {
        // All lookups and replacements in items lock on the list itself, so a search and the
        // following set or delete are not interleaved with other locked updates.
        synchronized (items) {
            for (int i = items.size() - 1; i >= 0; i--) {
                if (items.get(i).getMsgId().equals(messageId)) {

                    ZangiMessage message = getItem(i);
                    Logger.debug(TAG, "VIDEO CONVERT   msgId = "+ messageId +"  State = "+ state.toString() +"  Progress = "+ String.valueOf(progress ));
                    View v = listFragment.getListView().getChildAt(i - listFragment.getListView().getFirstVisiblePosition());
                    if (v != null) {
                        try {
                            // The tag is assumed to be a VideoOutgoingHolder. Any other holder
                            // type throws; the exception is only logged and the row is left as it
                            // is.
                            VideoOutgoingHolder holder = (VideoOutgoingHolder) v.getTag();
                            if (holder != null) {
                                switch (state) {
                                    case COMPRESSING:
                                        setMediaProgress(message, holder, progress);
                                        holder.sizeText.setText(R.string.video_message_compression_status);
                                        break;
                                    case COMPRESSED:
                                        hideMediaProgress(message, holder);
                                        break;
                                    // A failed compression marks the row as failed and then
                                    // removes the message.
                                    case COMPRESS_FAILED:
                                        failedMedia(message, holder);
                                        deleteMessage(items.get(i));
                                        break;
                                }
                            }
                        } catch (Exception e) {
                            Logger.debug(TAG,e.getMessage());
                        }
                    }
                }
            }
        }
    }

    /**
     * Swaps the message whose id is zangiMessageMsgId for msg. Returns the list index used, or -1
     * when msg is null or no id matches. The search runs from the end, so with duplicate ids the
     * last one wins.
     */
    public int replaceMessage(String zangiMessageMsgId, ZangiMessage msg) {
        if (msg != null) {

            synchronized (items) {
                Logger.debug(TAG, "!!!!!Replace message which="+ zangiMessageMsgId+ " with "+msg.getMsgId());
                for (int i = items.size() - 1; i >= 0; i--) {
                    if (items.get(i).getMsgId().equals(zangiMessageMsgId)) {
                        // isVideo is true when the old row is not a THUMB_IMAGE or THUMB_VIDEO, or
                        // when it is one of those but incoming. Only then does a visible row
                        // trigger a full notifyDataSetChanged(); an outgoing thumbnail row is
                        // swapped in the list without an immediate rebind.
                        boolean isVideo = !items.get(i).getMsgType().equals(ZangiMessage.MessageType.THUMB_IMAGE) && !items.get(i).getMsgType().equals(ZangiMessage.MessageType.THUMB_VIDEO);
                        if(!isVideo) {
                            isVideo = items.get(i).isIncoming();
                        }
                        items.set(i, msg);
                        try {
                            // getChildAt takes an index among the views on screen, so the adapter
                            // position is shifted by the first visible position. For example,
                            // position 12 with 10 first visible gives child 2. Off-screen rows
                            // give null and are not redrawn here.
                            View v = listFragment.getListView().getChildAt(i - listFragment.getListView().getFirstVisiblePosition());
                            if (v != null && isVideo) {
                                notifyDataSetChanged();
                            }
                            if (mMenu4Chat != null &&  mMenu4Chat.getSelectedMessages() != null &&  !mMenu4Chat.getSelectedMessages().isEmpty()) {
                                for (int k = mMenu4Chat.getSelectedMessages().size() - 1; k >= 0; k--) {
                                    // Selected entries are matched on the new message's id, not on
                                    // zangiMessageMsgId. Only the first match from the end is
                                    // replaced.
                                    if (((ZangiMessage) mMenu4Chat.getSelectedMessages().get(k)).getMsgId().equals(msg.getMsgId())) {
                                        mMenu4Chat.getSelectedMessages().set(k, msg);
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            notifyDataSetChanged();
                            Logger.error(TAG, "Can't Replace item ="+ msg.toJson(), e);
                        }
                        setItemsAvatarsVisibility();
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Replaces the message with the same id and redraws its row in place if it is on screen.
     * Returns the list index, or -1 when msg is null or not found.
     */
    public int updateItem(ZangiMessage msg) {
        if (msg != null) {
            synchronized (items) {
                Logger.debug(TAG, "!!!!!Update message msg.getMsgId="+ msg.getMsgId());
                for (int i = items.size() - 1; i >= 0; i--) {
                    if (items.get(i).getMsgId().equals(msg.getMsgId())) {
                        // The replacement takes over the date-header and first-in-group flags of
                        // the row it replaces. Without this, updating a message could drop or move
                        // its date header.
                        msg.setShowDate(items.get(i).isShowDate());
                        msg.setFirstInGroup(items.get(i).isFirstInGroup());
                        items.set(i, msg);
                        try {
                            View v = listFragment.getListView().getChildAt(i - listFragment.getListView().getFirstVisiblePosition());
                            if (v != null) {
                                // Each strict type code must match the holder kind inflated for
                                // that row. A mismatched cast throws ClassCastException, which
                                // falls into the catch below and forces a full rebind.
                                switch (msg.getMsgStrictType(false)) {
                                case 100:
                                    updateTextIncomingView(msg, (TextIncomingHolder)v.getTag(), i);
                                    break;
                                case 101:
                                    updateTextOutgoingView(msg, (TextOutgoingHolder)v.getTag(), i);
                                    break;
                                case 102:
                                    updateImageIncomingView(msg, (ImageIncomingHolder)v.getTag(), i);
                                    break;
                                case 103:
                                case 128:
                                    updateImageOutgoingView(msg, (ImageOutgoingHolder)v.getTag(), i);
                                    break;
                                case 104:
                                    updateVideoIncomingView(msg, (VideoIncomingHolder)v.getTag(), i);
                                    break;
                                case 105:
                                case 130:
                                    updateVideoOutgoingView(msg, (VideoOutgoingHolder)v.getTag(), i);
                                    break;
                                case 106:
                                    updateLocationIncomingView(msg, (LocationIncomingHolder)v.getTag(), i);
                                    break;
                                case 107:
                                    updateLocationOutgoingView(msg, (SystemMessageHolder)v.getTag(), i);
                                    break;
                                // Voice and file rows are refilled before their playback state is
                                // updated, because msg is a new instance and may carry new
                                // content.
                                case 108:
                                    fillVoiceIncomingView(msg, (VoiceIncomingHolder)v.getTag(), i);
                                    updateVoiceIncomingView(msg, (VoiceIncomingHolder)v.getTag(), i);
                                    break;
                                case 109:
                                    fillVoiceOutgoingView(msg, (VoiceOutgoingHolder)v.getTag(), i);
                                    updateVoiceOutgoingView(msg, (VoiceOutgoingHolder)v.getTag(), i);
                                    break;
                                case 110:
                                    updateStickerIncomingView(msg, (StickerIncomingHolder)v.getTag(), i);
                                    break;
                                case 111:
                                    updateStickerOutgoingView(msg, (StickerOutgoingHolder)v.getTag(), i);
                                    break;
                                case 112:
                                    fillFileIncomingView(msg, (AudioIncomingHolder)v.getTag(), i);
                                    updateFileIncomingView(msg, (AudioIncomingHolder)v.getTag(), i);
                                    break;
                                case 113:
                                    fillFileOutgoingView(msg, (FileOutgoingHolder)v.getTag(), i);
                                    updateFileOutgoingView(msg, (FileOutgoingHolder)v.getTag(), i);
                                    break;
                                default:
                                    break;
                                }
                            }
                            if (mMenu4Chat != null &&  mMenu4Chat.getSelectedMessages() != null &&  !mMenu4Chat.getSelectedMessages().isEmpty()) {
                                for (int k = mMenu4Chat.getSelectedMessages().size() - 1; k >= 0; k--) {
                                    if (((ZangiMessage) mMenu4Chat.getSelectedMessages().get(k)).getMsgId().equals(msg.getMsgId())) {
                                        mMenu4Chat.getSelectedMessages().set(k, msg);
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            notifyDataSetChanged();
                            Logger.error(TAG, "Can't update item ="+ msg.toJson(), e);
                        }
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Refreshes playback state for visible voice and file rows only. Any failure on one row falls
     * back to a full notifyDataSetChanged().
     */
    public void updatePlayItems() {
        synchronized (items) {
            Logger.debug(TAG, "!!!!!Update all voiceMessages");
            for (int i = items.size() - 1; i >= 0; i--) {
                if (items.get(i).getMsgType().equals(ZangiMessage.MessageType.VOICE) || items.get(i).getMsgType().equals(ZangiMessage.MessageType.FILE)) {
                    try {
                        View v = listFragment.getListView().getChildAt(i - listFragment.getListView().getFirstVisiblePosition());
                        if (v != null) {
                            switch (items.get(i).getMsgStrictType(false)) {
                            case 108:
                                updateVoiceIncomingView(items.get(i), (VoiceIncomingHolder)v.getTag(), i);
                                break;
                            case 109:
                                updateVoiceOutgoingView(items.get(i), (VoiceOutgoingHolder)v.getTag(), i);
                                break;
                            case 112:
                                updateFileIncomingView(items.get(i), (AudioIncomingHolder)v.getTag(), i);
                                break;
                            case 113:
                                updateFileOutgoingView(items.get(i), (FileOutgoingHolder)v.getTag(), i);
                                break;
                            default:
                                break;
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Asks before downloading a large file. Confirming hides the holder's avatar view and starts
     * the download; "later" passes a null listener and does nothing.
     */
    private void downloadLargeFile(int messageResId, int titleResId, final MediaHolder holder, final ZangiMessage message) {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                holder.avatarView.setVisibility(View.GONE);
                RunoEngine.getInstance().getMessagingService().downloadFile(message);
            }
        };
        DialogUtils.showConfirmation(mContext, titleResId, messageResId, R.string.later_txt,
                R.string.download_button_txt, null, onClickListener, true);
    }

    private void linkClickFunctional(final String url) {
        // The "http" prefix also matches "https" links.
        if (url.startsWith("http")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        } else if (url.startsWith("tel:") && url.length() > 12) {
            // The number is everything after the first colon, normalised with the local country
            // code. A null result means it could not be normalised, and only a toast is shown.
            String formated = url.substring(url.indexOf(":") + 1, url.length());
            String validnumber = ContactNameFormatter.normalizeNumber(formated, ContactNameFormatter.getCountryCode(), false);
            Logger.debug(TAG, "valid number=" + validnumber);
            if (validnumber != null) {
                ActivityHelper.dialNumber(validnumber, mActivity);
            } else {
                Toast.makeText(mContext, R.string.invalid_number, Toast.LENGTH_LONG).show();
            }
        } else if (AppConfig.freeMinutesEnabled && url.startsWith("minutes")) {
            ((RunoEngine) RunoEngine.getInstance()).getScreenService().openScreen(FreeMinutesScreen.class);
        }
    }

    public ConversationFragment getScreenChat() {
        return screenChat;
    }

    public void setScreenChat(ConversationFragment screenChat) {
        this.screenChat = screenChat;
    }

    /**
     * Puts the chat input into edit mode for this message. The message id is stored so that
     * sending updates it instead of creating a new message.
     */
    private void editMessage(ZangiMessage message) {
        screenChat.setEditing(true);

        EditText editText = screenChat.messageInput;
        screenChat.setEditMessageId(message.getMsgId());
        String text = message.getMsg();
        SpannableStringBuilder str = new SpannableStringBuilder();
        // When markup applies, the styled text is set as spannable. Otherwise the plain text is
        // set and the caret moves to its end.
        boolean applied = DateUtils.applyMarkup(text, str, mContext.getResources());

        if (applied) {
            DimenUtils.setSpannedText(editText, str, null, TextView.BufferType.SPANNABLE);
        } else {
            editText.setText(text);
            editText.setSelection(text.length());
        }

        // The keyboard is closed first so that the toggle starts from a closed keyboard.
        screenChat.closeKeyboardIfOpen();
        screenChat.toggleKeyboard();
    }

    public void finishEdit() {
        if (!mScreenChat.isInVideoCall()) {
            mMenu4Chat.clearSelection();
        }
    }


    /**
     * Lets the user choose between deleting locally and deleting everywhere. The everywhere option
     * asks for a second confirmation before anything is sent.
     */
    private void showSuggestionDeleteMessage(final List<ZangiMessage> messages) {
        AlertDialog.Builder builder = DialogUtils.createBuilder(mContext);
        LayoutInflater inflater = LayoutInflater.from(ZangiMainApplication.getContext());
        View titleView = inflater.inflate(R.layout.title_bar, null);
        final TextView title = (TextView) titleView.findViewById(R.id.title_id);
        title.setText(R.string.delete);
        builder.setCancelable(true);
        builder.setCustomTitle(titleView);
        builder.setItems(new CharSequence[]
                {
                        mContext.getResources().getString(R.string.delete_for_me),
                        mContext.getResources().getString(R.string.delete_message_everywhere)
                }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:

                        for (ZangiMessage message : messages) {
                            deleteMessage(message);
                        }
                        // The selection is kept while a video call is in progress. The same rule
                        // applies wherever the selection is cleared.
                        if (!mScreenChat.isInVideoCall()) {
                            mMenu4Chat.clearSelection();
                        }
                        break;
                    case 1:
                        deleteEverywhere(messages);
                        break;
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
        // Styled after show(), once the dialog's views exist.
        DialogUtils.styleDialog(alert);
    }

    /**
     * Confirmation for deleting on all sides. Cancel only clears the selection and redraws. Delete
     * hands the whole list to the messaging service.
     */
    private void deleteEverywhere(final List<ZangiMessage> messages) {
        AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
        alertDialog.setTitle(mContext.getResources().getString(R.string.delete_message_everywhere));
        alertDialog.setMessage(mContext.getResources().getString(R.string.delete_every_where_message));
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,  mContext.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int i) {
                if (!mScreenChat.isInVideoCall()) {
                    mMenu4Chat.clearSelection();
                }
                notifyDataSetChanged();
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, mContext.getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int i) {
                RunoEngine.getInstance().getMessagingService().deleteMessages(messages);
                if (!mScreenChat.isInVideoCall()) {
                    mMenu4Chat.clearSelection();
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Whether this message is still inside the time window for deleting it everywhere.
     */
    private boolean canDeleteEverywhere(ZangiMessage message) {
        return TimeFormatter.isDeletable(message.getTime());
    }


    /**
     * True only if every message passes the time check. It stops at the first one that fails. An
     * empty list gives true.
     */
    private boolean canDeleteEverywhere(List<ZangiMessage> messages) {
        boolean result = false;
        for (int i = 0; i < messages.size(); i++) {
            if (!canDeleteEverywhere(messages.get(i))) {
                return result;
            }
        }
        result = true;
        return result;
    }

}
