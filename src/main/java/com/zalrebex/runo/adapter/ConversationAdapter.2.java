package com.zalrebex.runo.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalrebex.runo.R;
import com.zalrebex.runo.RunoEngine;
import com.zalrebex.runo.ZangiMainApplication;
import com.zalrebex.runo.extended.circularprogressbar.CircularProgressBar;
import com.zalrebex.runo.fragments.ListFragment;
import com.zalrebex.runo.html.HtmlImageGetter;
import com.zalrebex.runo.screens.BaseFragmentActivitySingle;
import com.zalrebex.runo.screens.ScreenFragment;
import com.zalrebex.runo.screens.contacts.SingleScreenFragment;
import com.zalrebex.runo.screens.loaders.LinkImageLoader;
import com.zalrebex.runo.screens.sms.ConversationFragment;
import com.zalrebex.runo.utils.AnimationUtils;
import com.zalrebex.runo.utils.DateUtils;
import com.zalrebex.runo.utils.DimenUtils;
import com.zalrebex.runo.utils.TimeFormatter;
import com.zalrebex.zangi.CoreEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.http.FilePaths;
import com.zalrebex.zangi.core.services.transfer.aws.TransferCallback;
import com.zalrebex.zangi.core.d.Logger;
import com.zalrebex.zangi.core.d.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ConversationAdapter extends BaseAdapter {

    private static final String TAG = ConversationAdapter.class.getSimpleName();

    private List<ZangiMessage> items = new ArrayList<>();

    private Context mContext;
    private FragmentActivity mActivity;
    private Resources res;
    private Conversation zangiChat;
    private ConversationFragment screenChat;
    private int maxBubbleWidth = 0;

    private Map<String, Spanned> smiliesMap;
    private Map<String, Float> dynamicWidthMap;
    private final Object smilesDynWidthSync = new Object();

    private int date_text_size;
    private int msg_text_size;
    private int  additional_dimensions;

    private int unreadMessagesCount;
    private boolean isUnreadMessage = false;
    private ZangiMessage unreadMsg = new ZangiMessage();

    private ConversationMenu mMenu4Chat;
    private AsyncTask asyncTask;

    private LinkImageLoader linkImageLoader;

    private ListFragment listFragment;

    public class IndexedText {
        public int position;
        public String text;

        public IndexedText(int position, String text) {
            this.position = position;
            this.text = text;
        }
    }


    public class BaseHolder {

        public View rootView;

        public LinearLayout groupLayout;
        public TextView groupText;

        /**
         * Stores the id of the message this recycled row shows, together with that message's
         * transfer callback.
         */
        private String messageId;
        private TransferCallback transferCallback;

        void setMessageId(String messageId) {
            this.messageId = messageId;
        }

        String getMessageId() {
            return this.messageId;
        }

        void setTransferCallback(TransferCallback transferCallback) {
            this.transferCallback = transferCallback;
        }

        TransferCallback getTransferCallback() {
            return transferCallback;
        }

        public void setAlpha(float alpha) {
            rootView.setAlpha(alpha);
        }
    }

    public class MediaHolder extends BaseHolder {

        public ImageView avatarView;
        public ImageView cancelButton;
        public CircularProgressBar progressBar;
        public ImageView playButton;
        public TextView sizeText;


        public void bindMessage(final ZangiMessage message) {

        }
    }

    public class ContactHolder extends TextIncomingHolder {

        public View contentView;

    }

    public class ImageIncomingHolder extends MediaHolder {

        public RelativeLayout bubbleLayout;
        public RelativeLayout bubble;
        public ImageView thumbnail;

        public ImageView senderAvatar;
        public TextView nameText;
        public TextView dateText;
        public TextView durationText;

        @Override
        public void bindMessage(final ZangiMessage message) {
            // Thumbnail messages load by getRel and others by message id. deletet_file is the
            // fallback drawable.
            if (message.isThumbnailMessage()) {
                thumbnailLoader.loadThumbnail(message.getRel(), thumbnail, R.drawable.deletet_file);
            } else {
                thumbnailLoader.loadThumbnail(message.getMsgId(), thumbnail, R.drawable.deletet_file);
            }
        }
    }

    public class ImageOutgoingHolder extends MediaHolder {

        public ImageView thumbnail;
        public ImageView statusIcon;
        public TextView dateText;
        public TextView durationText;
        public ProgressBar loadingProgress;
    }

    public class VoiceIncomingHolder extends MediaHolder {

        public LinearLayout container;
        public ImageView avatar;
        public TextView contactName;
        public RelativeLayout cloudLayout;
        public TextView durationText;
        public TextView dateText;

        public ImageView playButton5;
        public SeekBar seekBar;
        public ProgressBar progressBar5;
    }

    public class VoiceOutgoingHolder extends MediaHolder {

        public LinearLayout cloudLayout;
        public TextView durationText;
        public TextView dateText;
        public RelativeLayout bubbleLayout;

        public ImageView playButton6;
        public SeekBar seekBar;
        public ProgressBar progressBar6;

    }

    /**
     * Only rows that are currently visible are updated. The child index is the adapter position
     * minus the first visible position, and getChildAt returns null for rows scrolled off screen,
     * so those are skipped. The scan runs from the end because new transfers usually belong to the
     * newest messages. A message matches on either its own id or the alternate id.
     */
    public void transferIdCreated(final String msgId, final String altMsgId, final int transferId) {
        Logger.debug(TAG, "!!!!!Transfer id created msg.getMsgId=" + msgId);
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).getMsgId().equals(msgId) || items.get(i).getMsgId().equals(altMsgId)) {
                final ZangiMessage msg = items.get(i);
                try {
                    final View view = (View) listFragment.getListView().getChildAt(i - listFragment.getListView().getFirstVisiblePosition());

                    if (view != null && (msg.isVideoMessage() || msg.isImageMessage())) {
                        ZangiApplication.getMainExecutorService().submit(new Runnable() {
                            @Override
                            public void run() {
                                // The stored message is read on the executor, off the UI thread.
                                // The holder work is then posted back to the main handler because
                                // it touches views.
                                final ZangiMessage message = CoreEngine.getInstance().getStorageService().getMessageById(msg.getMsgId());

                                // If the chat screen has gone away in the meantime, nothing is
                                // bound or registered.
                                if (getScreenChat() == null) {
                                    return;
                                }

                                ZangiApplication.getMainHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Logger.debug("NEW_ANIM","btransfer id created = " + transferId + " message status = " + msg.getMsgStatus() + " mgs type = " + msg.getMsgType());

                                        // If the message is no longer in storage, no animation or
                                        // callback is attached to the row.
                                        if (message != null) {
                                            msg.setFileTransferId(transferId);
                                            MediaHolder vh = (MediaHolder) view.getTag();
                                            prepareMediaAnimation(mContext, message, vh);
                                            vh.setTransferCallback(createAwsCallback(message, vh));
                                            CoreEngine.getInstance().getFileTransferService().registerCallback(message, vh.getTransferCallback());
                                        }
                                    }
                                });
                            }
                        });
                    }

                } catch (Exception e) {
                    Logger.error(TAG, e.getMessage());
                }
            }
        }
    }


    // Inserts the message after the last element that is not greater than it
    private synchronized void sortedAdd(List<ZangiMessage> array, ZangiMessage message, boolean addFirstIfTailed) {
        // If the new message is older than every element, no slot is found. It then goes to the
        // head only when addFirstIfTailed is set; otherwise it is not added at all.
        boolean placed = false;

        if (!array.isEmpty()) {
            for (int j = array.size() - 1; j >= 0; j--) {
                int result = message.compareTo(array.get(j));
                // Using >= puts the message after any equal elements, so messages that compare
                // equal keep the order they arrived in.
                if (result >= 0) {
                    array.add(j + 1, message);
                    placed = true;
                    break;
                }
            }
        } else {
            array.add(message);
            placed = true;
        }

        if (!placed && addFirstIfTailed) {
            array.add(0, message);
        }
    }


    @SuppressWarnings("unchecked")
    public void setItems(List<ZangiMessage> items) {
        // A null list is treated as an empty conversation. Only a non-null empty list triggers
        // onConversationEmpty.
        if (items == null) {
            List<ZangiMessage> newItems = new ArrayList<>();
            items = newItems;
        } else {
            if (items.size() == 0) {
                screenChat.onConversationEmpty(zangiChat.getConversationId());
            }
        }
        synchronized (this.items) {
            this.items = items;
            int size = this.items.size();
            int freeSize = 0;
            freeSize = size - unreadMessagesCount;
            // insert the unread divider before the unread messages and scroll to it
            if (freeSize > 0 && freeSize < size) {
                this.items.add(freeSize, unreadMsg);
                if (size >= unreadMessagesCount) {
                    // The divider is placed 150 px below the top of the list instead of at the
                    // very top.
                    listFragment.getListView().setSelectionFromTop(items.indexOf(unreadMsg), 150);
                    isUnreadMessage = true;
                    // The counter is reset so a later setItems does not insert a second divider.
                    unreadMessagesCount = 0;

                } else {
                    listFragment.getListView().setSelection(items.indexOf(unreadMsg));
                    isUnreadMessage = true;
                    unreadMessagesCount = 0;
                }
            }
        }
        // These steps run after the list swap because each one reads the new items.
        // notifyDataSetChanged comes last so the rows are bound with the flags already set.
        CalculateEmojisAndWidths(items);
        setItemsAvatarsVisibility();
        fileInfoJsonParseThread((List<ZangiMessage>) items);
        setDateVisibility(this.items);
        if (mMenu4Chat != null) {
            mMenu4Chat.clearSelection();
        }

        notifyDataSetChanged();
    }

    /**
     * This assumes msg has already been appended as the last item, so it is compared with the
     * second-to-last one. An empty or single-item list makes it first in its group.
     */
    private void setLastItemAvatarVisibility(ZangiMessage msg) {

        synchronized (items) {
            if (items.size() <= 1) {
                msg.setFirstInGroup(true);
            } else if (msg.isIncoming()) {
                if (!(items.get(items.size() - 2)).isIncoming()) {
                    msg.setFirstInGroup(true);
                } else {
                    msg.setFirstInGroup(false);
                }

            } else {
                if ((items.get(items.size() - 2)).isIncoming()) {
                    msg.setFirstInGroup(true);
                } else {
                    msg.setFirstInGroup(false);
                }
            }
        }
    }

    // Marks each message that starts a run of messages from the same side (and, in groups, the same sender)
    private void setItemsAvatarsVisibility() {
        boolean firstInGroupState = false;
        ZangiMessage curItem;
        synchronized (items) {
            Number incomingRoleOrdinal = 1;
            Number outgoingRoleOrdinal = 0;
            Number role = null;
            int len = items.size();
            String from = null;
            for (int i = 0; i < len; i++) {
                curItem = items.get(i);
                // An info message ends the current run, so the next message always starts a new
                // group.
                if (curItem.isInfoMessage()) {
                    role = null;
                    from = null;
                    continue;
                }
                if (zangiChat.isGroup()) {
                    if (!curItem.isIncoming()) {
                        if (role == null || !role.equals(outgoingRoleOrdinal)) {
                            firstInGroupState = true;
                            role = outgoingRoleOrdinal;
                        } else {
                            firstInGroupState = false;
                        }
                    } else {
                        // In group chats, an incoming run also breaks when the sender changes.
                        // Outgoing messages only break on a change of side.
                        if (from == null || !(curItem.getFrom()).equals(from) || role == null || !role.equals(incomingRoleOrdinal)) {
                            from = curItem.getFrom();
                            firstInGroupState = true;
                            role = incomingRoleOrdinal;
                        } else {
                            firstInGroupState = false;
                        }
                    }
                } else {
                    if (!curItem.isIncoming()) {
                        if (role == null || !role.equals(outgoingRoleOrdinal)) {
                            firstInGroupState = true;
                            role = outgoingRoleOrdinal;
                        } else {
                            firstInGroupState = false;
                        }
                    } else {
                        if (role == null || !role.equals(incomingRoleOrdinal)) {
                            firstInGroupState = true;
                            role = incomingRoleOrdinal;
                        } else {
                            firstInGroupState = false;
                        }
                    }
                }

                curItem.setFirstInGroup(firstInGroupState);

            }
        }
    }

    /**
     * Prepends a batch of older messages. Nothing happens for a null or empty batch, or when no
     * conversation is set.
     */
    @SuppressWarnings("unchecked")
    public void addItems(List<ZangiMessage> items) {
        if (items == null || items.size() == 0 || zangiChat == null) {
            return;
        }

        // Remembers how many messages the last prepended batch held.
        itemsSize = items.size();
        synchronized (this.items) {
            this.items.addAll(0, items);
        }

        // Spans are computed only for the new batch. Group starts and date headers are recomputed
        // over the whole list, because prepending changes which message comes first at the
        // boundary.
        CalculateEmojisAndWidths(items);
        setItemsAvatarsVisibility();
        fileInfoJsonParseThread((List<ZangiMessage>) items);
        setDateVisibility(this.items);
        notifyDataSetChanged();
    }

    /**
     * Every message's showDate flag is rewritten, so flags left over from an earlier list layout
     * do not survive.
     */
    private void setDateVisibility(List<ZangiMessage> messageList) {
        for (int index = 0; index < messageList.size(); index++) {
            String date = getConversationGroup(messageList.get(index));
            boolean isShow = isShowGroup(index, date);
            if (isShow) {
                messageList.get(index).setShowDate(true);
            } else {
                messageList.get(index).setShowDate(false);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void CalculateEmojiAndWidth(ZangiMessage msg) {
        new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                return emojiWidth((ZangiMessage[]) params);
            }

            protected Void emojiWidth(ZangiMessage... params) {

                // This holds the same lock as the batch task. A single message and a batch are
                // never converted at the same time, and each message id is parsed at most once.
                synchronized (smilesDynWidthSync) {
                    ZangiMessage msg = params[0];
                    if (msg == null) {
                        return null;
                    }
                    Spanned spanned;
                    String message = "";
                    boolean isMessage = false;
                    // Type ordinal 0 also gets a bubble width. Ordinals 1 and 2 only get their
                    // smiley spans cached.
                    switch (msg.getMsgTypeOrdinal()) {
                        case 0:
                            message = msg.getMsg();
                            isMessage = true;
                            break;
                        case 1:
                        case 2:
                            message = msg.getMsg();
                            break;
                        default:
                            break;
                    }
                    if (message == null || message.isEmpty()) {
                        return null;
                    }

                    // Spans are cached per message id. A message that is already in the map is not
                    // converted again.
                    if (smiliesMap.containsKey(msg.getMsgId())) {
                        return null;
                    }
                    StringBuilder stringBuilder = new StringBuilder();
                    DateUtils.replaceSmiles(message, stringBuilder);
                    spanned = Html.fromHtml(stringBuilder.toString(), new HtmlImageGetter(res, false), null);
                    AnimationUtils.fixSmileSpans(stringBuilder, spanned);
                    smiliesMap.put(msg.getMsgId(), spanned);
                    if (isMessage) {
                        calculatewidth(msg.getMsgId(), msg.getTime(), spanned);
                    }
                    return null;
                }
            }

        }.executeOnExecutor(ZangiApplication.getMainExecutorService(), new ZangiMessage[]{msg});
    }

    @SuppressWarnings("unchecked")
    private void CalculateEmojisAndWidths(List<ZangiMessage> messages) {

        // The task is stored in asyncTask so the loop below can see a cancellation and stop
        // between messages.
        asyncTask = new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                return emojiWidths((List<ZangiMessage>[]) params);
            }

            protected Void emojiWidths(List<ZangiMessage>... params) {

                synchronized (smilesDynWidthSync) {
                    Spanned spanned ;
                    // The loop walks from the last message back to the first, so the newest
                    // messages are converted before older ones.
                    int i = params[0].size() - 1;
                    while (i >= 0) {
                        if ((asyncTask == null)|| asyncTask.isCancelled()) {
                            break;
                        }

                        ZangiMessage msg = params[0].get(i);
                        if (msg == null) {
                            i--;
                            continue;
                        }
                        String message = "" ;
                        boolean isMessage = false;

                        switch (msg.getMsgTypeOrdinal()) {
                            case 0:
                                message = msg.getMsg();
                                isMessage = true;
                                break;
                            case 1:
                            case 2:
                                // For ordinals 1 and 2 the file description is converted instead
                                // of the message body.
                                message = msg.getFileDescription();
                                break;
                            default:
                                break;
                        }
                        if (message == null || message.isEmpty()) {
                            i--;
                            continue;
                        }

                        if (smiliesMap.containsKey(msg.getMsgId())) {
                            i--;
                            continue;
                        }

                        StringBuilder stringBuilder = new StringBuilder();
                        DateUtils.replaceSmiles(message, stringBuilder);
                        spanned = Html.fromHtml(stringBuilder.toString(), new HtmlImageGetter(res, false), null);
                        AnimationUtils.fixSmileSpans(stringBuilder, spanned);

                        smiliesMap.put(msg.getMsgId(), spanned);
                        if (isMessage) {
                            calculatewidth(msg.getMsgId(), msg.getTime(), spanned);
                        }
                        i--;
                    }
                    return null;
                }
            }

        }.executeOnExecutor(ZangiApplication.getMainExecutorService(), new List[]{messages});
    }

    public Map<String, Float> getDynamicWidthMap() {
        return dynamicWidthMap;
    }

    /**
     * The width is computed once per message id. It is the message width plus the formatted time
     * width plus additional_dimensions, and it is compared with maxBubbleWidth when choosing the
     * layout orientation.
     */
    public void calculatewidth(String msgId, long time, Spanned str) {
        if (!dynamicWidthMap.containsKey(msgId)) {
            String date = TimeFormatter.formatTime(time, mContext);
            Spannable spanDate = new SpannableString(date);
            float width = getTextWidth(str, spanDate, msg_text_size, date_text_size, additional_dimensions, mContext);
            dynamicWidthMap.put(msgId, width);
        }
    }


    private float getTextWidth(Spanned text, Spanned date, float size1, float size2, int ad, Context co) {
        return (float) AnimationUtils.measureText(text, size1, co) + AnimationUtils.measureText(date, size2, co) + ad;
    }

    /**
     * A cached span is used when there is one. Otherwise HTML is built only if replaceSmiles
     * reports a replacement, and the plain text is returned if it does not.
     */
    private CharSequence getTextIfThereSmile(String msgid, String message) {
        CharSequence cs = message;
            if (!smiliesMap.containsKey(msgid)) {
                StringBuilder stribuild = new StringBuilder();
                if (DateUtils.replaceSmiles(message, stribuild)) {
                    cs = Html.fromHtml(stribuild.toString(), new HtmlImageGetter(res, false), null);
                    AnimationUtils.fixSmileSpans(stribuild, (Spanned) cs);
                    if (cs == null) {
                        cs = StringUtils.emptyString();
                    }
                }

            } else {
                cs = smiliesMap.get(msgid);
            }

        return cs;
    }

    /**
     * The time goes beside the text, in a horizontal layout, only when text plus time is narrower
     * than maxBubbleWidth. Otherwise it goes below. If the width is not cached yet it is measured
     * here, but the result is not stored.
     */
    private void setOrientation(ZangiMessage vi, LinearLayout lLayout) {

            if (AnimationUtils.requiresVerticalLayout(vi.getMsg())) {
                lLayout.setOrientation(LinearLayout.VERTICAL);
            } else {
                float messageWidth = 0;
                if (dynamicWidthMap.containsKey(vi.getMsgId())) {
                    messageWidth = dynamicWidthMap.get(vi.getMsgId());
                } else {
                    String date = TimeFormatter.formatTime(vi.getTime(), mContext);

                    Spannable spanDate = new SpannableString(date);

                    Spanned spanMessage;
                    if (smiliesMap.containsKey(vi.getMsgId())) {
                        spanMessage = smiliesMap.get(vi.getMsgId());
                    } else {
                        spanMessage = new SpannableString(vi.getMsg());
                    }

                    messageWidth = getTextWidth(spanMessage, spanDate, msg_text_size, date_text_size, additional_dimensions, mContext);
                }
                if (messageWidth < maxBubbleWidth) {
                    lLayout.setOrientation(LinearLayout.HORIZONTAL);
                } else {
                    lLayout.setOrientation(LinearLayout.VERTICAL);
                }
            }
    }


    /**
     * Runs on the executor and holds the list's lock, so it does not overlap other code that locks
     * the same list. For type ordinal 6 the result of getZangiFileInfo is discarded; the call is
     * made only for what it does on the message.
     */
    private void fileInfoJsonParseThread(final List<ZangiMessage> messageList) {
        Runnable parseFileInfo = new Runnable() {

            @Override
            public void run() {
                synchronized (messageList) {
                    for (ZangiMessage r : messageList) {
                        if (r.getMsgType().ordinal() == 6) {
                            r.getZangiFileInfo();
                        }
                    }
                }
            }
        };

        ZangiApplication.getMainExecutorService().submit(parseFileInfo);
    }

    private void loadLinkInfo(ZangiMessage vi, TextView messageTextView, TextView linkDescription, ImageView linkImage, LinearLayout lLayout, final BaseHolder vh, final int position) {
        System.currentTimeMillis();

        Spannable spannable =(Spannable) messageTextView.getText();
        final URLSpan[] urls = spannable.getSpans(0, spannable.length(), URLSpan.class);
        // Only the first URL in the text is used. A tel: link is handled as if there were no link,
        // so no preview is shown.
        if ((urls.length == 0) || (urls[0].getURL().startsWith("tel:"))) {
            linkImage.setVisibility(View.GONE);
            linkDescription.setVisibility(View.GONE);
            messageTextView.setMaxWidth(maxBubbleWidth);
        } else {

            final View.OnClickListener openUrlInBrowserOnClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Logger.info(TAG, "ON_CLICK onClick linkDescription");
                    // In selection mode a tap toggles the row's selection instead of opening the
                    // link.
                    if (isInSelectedMode()) {
                        SelectedIthemsOnClickFunctionality(position, vh.rootView);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urls[0].getURL()));
                        // FLAG_ACTIVITY_NEW_TASK is needed when mContext is not an Activity
                        // context.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                    }
                }
            };

            final View.OnLongClickListener selectModeOnLongClickListener = new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    return SelectedIthemsOnLongClickFunctionality(position, vh.rootView);
                }

            };

            linkDescription.setOnClickListener(openUrlInBrowserOnClickListener);
            linkDescription.setOnLongClickListener(selectModeOnLongClickListener);

            linkImage.setOnClickListener(openUrlInBrowserOnClickListener);
            linkImage.setOnLongClickListener(selectModeOnLongClickListener);

            lLayout.setOrientation(LinearLayout.VERTICAL);

            // The preview image is stored under the message id. loadImage writes this exact path,
            // and a later bind reads it back.
            String linkImName = FilePaths.LINK_PREVIEW_DIR + vi.getMsgId() + ".jpg";
            File temp = new File(linkImName);

            if (temp.exists()) {
                linkImage.setVisibility(View.VISIBLE);
                linkImageLoader.displayImage(linkImName, linkImage, 0);
                linkDescription.setVisibility(View.VISIBLE);
                messageTextView.setMaxWidth(DimenUtils.dpToPx(200));

                linkDescription.setText(vi.getExtra());
                return;
            } else {
                String imCecement = urls[0].getURL();
                // URLs ending in .jpg or .png, in any case, are downloaded as the preview image
                // directly. Any other URL goes through LinkPreviewTask.
                if (imCecement.toLowerCase().endsWith(".jpg") || imCecement.toLowerCase().endsWith(".png")) {
                    loadImage(imCecement, linkImage, vi);
                } else {
                    new LinkPreviewTask(linkImage, vi, messageTextView, linkDescription).execute(new String[]{urls[0].getURL()});
                }
            }
        }
    }

    void loadImage(final String url, final ImageView linkImage, final ZangiMessage vi) {
        AsyncTask loadImage = new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                return downloadBitmap((Bitmap[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                onBitmapLoaded((Bitmap) result);

            }

            protected Bitmap downloadBitmap(Bitmap... params) {
                Bitmap bitmap = null;
                if (url != null) {
                    try {
                        // Any "maxresdefault.jpg" in the URL is replaced with "default.jpg" before
                        // downloading.
                        String imageUrl = url.replace("maxresdefault.jpg", "default.jpg");
                        URL u = new URL(imageUrl);
                        HttpURLConnection connection = (HttpURLConnection) u.openConnection();
                        connection.setDoInput(true);
                        connection.connect();
                        InputStream input = connection.getInputStream();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        bitmap = BitmapFactory.decodeStream(input, null, options);
                        if (bitmap != null) {
                            File dirs = new File(FilePaths.LINK_PREVIEW_DIR);
                            if (!dirs.exists()) {
                                dirs.mkdirs();
                            }
                            File file = new File(dirs, vi.getMsgId() + ".jpg");
                            FileOutputStream fileOutputStream = new FileOutputStream(file);
                            // The image is saved as JPEG at quality 85, under the name
                            // loadLinkInfo looks for.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fileOutputStream);
                            fileOutputStream.flush();
                            fileOutputStream.close();
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
                return bitmap;
            }

            protected void onBitmapLoaded(Bitmap result) {
                super.onPostExecute(result);
                // On success the list is re-bound so the row finds the saved file. On failure,
                // extra is set to "none" and persisted; checkString then reports false for that
                // message.
                if (result != null) {
                    notifyDataSetChanged();
                } else {
                    vi.setExtra("none");
                    RunoEngine.getInstance().getStorageService().updateMessage(vi);
                }
            }

        };
        loadImage.executeOnExecutor(ZangiApplication.getMainExecutorService(), new Bitmap[0]);
    }

    private boolean checkString(String extra) {
        // Returns true for null and for any value other than "none".
        return extra == null || !extra.equals("none");

    }

    private void avatarClickFunctional(Long tempNumber) {
        // A null number does nothing.
        if (tempNumber != null) {
            ScreenFragment.getInstance().openScreen(SingleScreenFragment.class, new Intent(ZangiMainApplication.getContext(), BaseFragmentActivitySingle.class).putExtra("com.zalrebex.runo.selectedcontactextid", tempNumber), mActivity, true);
        }
    }

    private void setVideoDurationText(ZangiMessage vi, TextView durationText) {
        // The stored duration is in milliseconds and shown as mm:ss. For example, 125000 becomes
        // "02:05". Minutes wrap at 60, so 3725000 also shows "02:05".
        if (vi.getFileDuration() != 0) {
            int seconds = vi.getFileDuration() / 1000 % 60;
            int minutes = vi.getFileDuration() / 60000 % 60;
            String secondsText = String.format(Locale.getDefault(), "%02d", seconds);
            durationText.setText(String.format(Locale.getDefault(), "%02d", minutes) + ":" + secondsText);
        } else {
            // duration not stored yet: read it from the file and persist it
            MediaPlayer player = MediaPlayer.create(mContext, Uri.parse(vi.getFilePath()));
            int duration;
            if (player != null) {
                duration = player.getDuration();
                player.release();
            } else {
                duration = 0;
            }
            if (duration != 0) {
                int seconds = duration / 1000 % 60;
                int minutes = duration / 60000 % 60;
                String secondsText = String.format(Locale.getDefault(), "%02d", seconds);
                durationText.setText(String.format(Locale.getDefault(), "%02d", minutes) + ":" + secondsText);
                vi.setFileDuration(duration);
                RunoEngine.getInstance().getStorageService().updateMessage(vi);
            }
        }
    }

    int itemsSize = 0;


}
