package com.zalrebex.runo.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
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
import com.zalrebex.runo.services.RecordService;
import com.zalrebex.runo.fragments.ListFragment;
import com.zalrebex.runo.utils.FormatUtils;
import com.zalrebex.runo.screens.utils.ContactColorResolver;
import com.zalrebex.runo.screens.utils.ThumbnailLoader;
import com.zalrebex.runo.extended.circularprogressbar.CircularProgressBar;
import com.zalrebex.runo.extended.circularprogressbar.ProgressAnimationListener;
import com.zalrebex.zangi.core.services.StickerService;
import com.zalrebex.zangi.core.d.ContactNameFormatter;
import com.zalrebex.zangi.core.d.Logger;
import com.zalrebex.zangi.core.d.StringUtils;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.transfer.callback.TransferCallback;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class ConversationAdapter extends BaseAdapter {

    /**
     * Fetches a page in the background and stores its title in the message's extra. The image and
     * text views passed to the constructor are not kept.
     */
    private class LinkPreviewTask extends AsyncTask<String, Void, Void> {

        String imageUrl;
        String title;
        ZangiMessage message;
        String description;
        public LinkPreviewTask(ImageView imgView, ZangiMessage message, TextView titleTV, TextView contentTV) {
            super();
            this.message = message;
        }

        @Override
        protected Void doInBackground(final String... params) {

            System.currentTimeMillis();
                try {
                    Document document = Jsoup.connect(params[0]).userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 " +
                            "(KHTML, like Gecko) Chrome/47.0.2526.106 Safari/537.36").get();
                    title = document.title();
                    // attr returns an empty string when the tag is missing, so description can be
                    // empty but never null.
                    description = document.select("meta[name=description]").attr("content");

                    // Jsoup's select returns an empty list rather than null when nothing matches,
                    // so the size check is what guards first().
                    Elements thumbnailElements = document.select("meta[property=og:image]");
                    if (thumbnailElements != null && thumbnailElements.size() > 0) {
                        imageUrl = thumbnailElements.first().attr("content");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Fields written in doInBackground are read here on the UI thread. AsyncTask makes
            // those writes visible. An IOException leaves title null, so the extra becomes "none".
            if (title != null) {
                notifyDataSetChanged();
                message.setExtra(title);
                RunoEngine.getInstance().getMessageService().updateMessage(message);
            } else {
                message.setExtra("none");
                RunoEngine.getInstance().getMessageService().updateMessage(message);
            }
            // Whenever no og:image was found, the extra ends as "none", whatever the title branch
            // stored.
            if (imageUrl != null) {
                loadImage(imageUrl, null, message);
            } else {
                message.setExtra("none");
                RunoEngine.getInstance().getMessageService().updateMessage(message);
            }
        }

    }

    /**
     * Selection bar for the conversation. It tracks the selected messages together with one type
     * ordinal per selection, and shows or hides its buttons from them.
     */
    private class ConversationMenu {
        private ImageView closeMenu;
        private TextView countOfSelectedTv;
        private ImageView copyButton;
        private ImageView statusInfoButton;
        private ImageView forwardButton;
        private ImageView clearButton;
        private View rootView;
        private List<Integer> list;
        private List<ZangiMessage> selectedMessages = new ArrayList<>();

        public ConversationMenu(View rootView) {
            this.rootView = rootView;
            findViewsFromRoot(rootView);
            // A clickable root consumes touches, so taps on the bar do not reach the list
            // underneath.
            this.rootView.setClickable(true);
        }

        private void findViewsFromRoot(View view) {
            closeMenu = (ImageView) view.findViewById(R.id.close_menu);
            countOfSelectedTv = (TextView) view.findViewById(R.id.count_of_selected_tv);
            copyButton = (ImageView) view.findViewById(R.id.copy_message);
            statusInfoButton = (ImageView) view.findViewById(R.id.msg_status_info);
            forwardButton = (ImageView) view.findViewById(R.id.forward_message);
            clearButton = (ImageView) view.findViewById(R.id.clear_message);

            list = new ArrayList<>();
        }

        public void setMenuVisibility(int visibility) {
            rootView.setVisibility(visibility);
       }

        public void setCountText(String text) {
           countOfSelectedTv.setText(text);
       }

        public void addMenuType(Integer type) {
            list.add(type);
            updateCopyVisibility();
        }

        /**
         * The parameter is an Integer, so list.remove takes the remove(Object) overload and drops
         * one matching type, not the entry at that index. One entry is kept per selected message,
         * so a type stays blocked while another selected message still has it.
         */
        public void removeMenuType(Integer type) {
           list.remove(type);
           updateCopyVisibility();
       }

        boolean hasIncoming(List<ZangiMessage> messages) {
            for (ZangiMessage msg : messages) {
                if (msg.isIncoming()) return true;
            }
            return false;
        }

        // Copying is only offered when none of the selected message types is in this set
        private void updateCopyVisibility() {
            if (list.contains(3)
                || list.contains(1)
                || list.contains(2)
                || list.contains(5)
                || list.contains(6)
                || list.contains(4)) {
                copyButton.setVisibility(View.GONE);
            } else {
                copyButton.setVisibility(View.VISIBLE);
            }
        }

        public List<ZangiMessage> getSelectedMessages() {
            return selectedMessages;
        }

        /**
         * Both lists are cleared together so that types stay in step with the selected messages.
         */
        public void clearSelection() {
            selectedMessages.clear();
            list.clear();
            setMenuVisibility(View.GONE);
        }

        public void setCloseListener(View.OnClickListener listener) {
            closeMenu.setOnClickListener(listener);
        }

        public void setCopyListener(View.OnClickListener listener) {
            copyButton.setOnClickListener(listener);
        }

        public void setStatusInfoListener(View.OnClickListener listener) {
            statusInfoButton.setOnClickListener(listener);
        }

        public void setForwardListener(View.OnClickListener listener) {
            forwardButton.setOnClickListener(listener);
        }

        public void setClearListener(View.OnClickListener listener) {
            clearButton.setOnClickListener(listener);
        }

        public void removeMessage(ZangiMessage message) {
            selectedMessages.remove(message);
            removeMenuType(message.getMsgTypeOrdinal());
            int count = selectedMessages.size();
            updateCount(count);
            updateStatusInfo(selectedMessages, zangiChat.isGroup(), count);
        }

        public void addMessage(ZangiMessage message) {
            selectedMessages.add(message);
            addMenuType(message.getMsgTypeOrdinal());
            int count = selectedMessages.size();
            updateCount(count);
            updateStatusInfo(selectedMessages, zangiChat.isGroup(), count);
        }

        /**
         * The bar is shown only while at least one message is selected. The count text is updated
         * in both cases.
         */
        private void updateCount(int count) {
            if (count > 0) setMenuVisibility(View.VISIBLE);
            else setMenuVisibility(View.GONE);
            setCountText("" + count);
        }

        private void updateStatusInfo(List<ZangiMessage> msgs, boolean isGroup, int count) {
            int infoBtnVisibility = canShowInfo(msgs, isGroup) ? View.VISIBLE : View.GONE;
            // Set only on change, as elsewhere in this adapter.
            if (statusInfoButton.getVisibility() != infoBtnVisibility)
                statusInfoButton.setVisibility(infoBtnVisibility);
        }
    }

    public class BaseHolder {

        public View rootView;

        public LinearLayout groupLayout;
        public TextView groupText;
        /**
         * Id of the message currently bound to this holder. Transfer callbacks compare against it
         * before touching the views.
         */
        private String messageId;
        private TransferCallback transferCallback;

        void setMessageId(String messageId) {
            this.messageId = messageId;
        }

        String getMessageId() { return this.messageId; }

        void setTransferCallback(TransferCallback transferCallback) {
            this.transferCallback = transferCallback;
        }

        TransferCallback getTransferCallback() {
           return this.transferCallback;
        }

        public void setAlpha(float alpha) {
            rootView.setAlpha(alpha);
        }
    }

    public class EmptyHolder extends BaseHolder {

    }

    public class TextOutgoingHolder extends BaseHolder {

        public TextView messageText;
        public TextView dateText;
        public LinearLayout bubbleLayout;
        public RelativeLayout bubbleLayout2;
        public ImageView statusIcon;
        public TextView dateText2;
    }

    public class TextIncomingHolder extends BaseHolder {

        public TextView messageText;
        public ImageView avatar;
        public TextView dateText;
        public LinearLayout container;
        public RelativeLayout bubble;
        public TextView timeText;
        public ImageView statusIcon;
        public TextView statusText;
    }

    public class ContactHolder extends TextIncomingHolder {

        public View contentView;
    }

    public class VoiceIncomingHolder extends MediaHolder {

        public TextView contactName;
        public ImageView avatar;
        public TextView durationText;
        public ImageView playButton5;
        public LinearLayout container;
        public RelativeLayout cloudLayout;
        public TextView dateText;
        public SeekBar seekBar;
        public ProgressBar progressBar5;
    }

    public class VoiceOutgoingHolder extends MediaHolder {

        public TextView durationText;
        public TextView dateText;
        public LinearLayout cloudLayout;
        public RelativeLayout bubbleLayout;
        public ImageView playButton6;
        public SeekBar seekBar;
        public ProgressBar progressBar6;
    }

    public class ImageIncomingHolder extends MediaHolder {

        public ImageView avatarView3;
        public TextView nameText;
        public ImageView thumbnail;
        public TextView dateText;
        public TextView durationText;
        public RelativeLayout bubbleLayout;
        public RelativeLayout bubble;

        @Override
        public void bindMessage(ZangiMessage message) {
            // Thumbnail messages load by getRel(), all others by their own message id. The same
            // drawable is the fallback in both cases.
            if (message.isThumbnailMessage()) {
                thumbnailLoader.loadThumbnail(message.getRel(), thumbnail, R.drawable.deletet_file);
            } else {
                thumbnailLoader.loadThumbnail(message.getMsgId(), thumbnail, R.drawable.deletet_file);
            }
        }
    }

    public class ImageOutgoingHolder extends MediaHolder {

        public TextView captionText;
        public LinearLayout bubbleLayout;
        public ImageView thumbnailView;
        public TextView dateText;
        public RelativeLayout bubbleLayout2;

        @Override
        public void bindMessage(ZangiMessage message) {
            thumbnailLoader.loadThumbnail(message.getMsgId(), thumbnailView,
                    R.drawable.deletet_file);
        }
    }

    public class VideoIncomingHolder extends MediaHolder {

        public ImageView avatarView5;
        public TextView nameText;
        public ImageView thumbnailView;
        public TextView sizeText3;
        public TextView dateText;
        public RelativeLayout messageLayout;
        public RelativeLayout bubbleLayout;
        public TextView descriptionText;

        @Override
        public void bindMessage(ZangiMessage message) {
            if (message.isThumbnailMessage()) {
                thumbnailLoader.loadThumbnail(message.getRel(), thumbnailView, R.drawable.deletet_file);
            } else {
                thumbnailLoader.loadThumbnail(message.getMsgId(), thumbnailView,
                        R.drawable.deletet_file);
            }
        }
    }

    public class VideoOutgoingHolder extends MediaHolder {

        public TextView nameText;
        public ImageView thumbnailView;
        public TextView dateText;
        public LinearLayout cloudFileLayout;
        public RelativeLayout bubble;

        @Override
        public void bindMessage(ZangiMessage message) {
            thumbnailLoader.loadThumbnail(message.getMsgId(), thumbnailView,
                    R.drawable.deletet_file);
        }
    }

    public class LocationIncomingHolder extends BaseHolder {

        public ImageView mapImage;
        public ImageView pinIcon;
        public TextView descriptionText;
        public RelativeLayout cloudLayout;
        public TextView addressText;
        public RelativeLayout infoContainer;
        public TextView dateText;
    }

    public class SystemMessageHolder extends BaseHolder {

        public ImageView iconView;
        public TextView messageText;
        public RelativeLayout bubbleLayout;
        public TextView timeText;
        public RelativeLayout actionLayout;
    }

    public class StickerIncomingHolder extends MediaHolder {

        public ImageView avatarView4;
        public ImageView stickerImage;
        public ProgressBar progressBar4;
        public TextView nameText;
        public TextView fileSizeText;
    }

    public class FileOutgoingHolder extends MediaHolder {

        public LinearLayout bubbleLayout;
        public ProgressBar progressBar3;
        public SeekBar seekBar;
        public ImageView playButton4;
        public ImageView playButton2;
        public TextView nameText;
        public TextView sizeText2;
        public TextView dateText;
        public TextView durationText;
    }

    public class AudioIncomingHolder extends MediaHolder {

        public ImageView avatarView2;
        public TextView nameText;
        public LinearLayout bubbleLayout2;
        public RelativeLayout bubbleLayout;
        public ProgressBar progressBar2;
        public SeekBar seekBar;
        public ImageView playButton3;
        public ImageView cancelButton2;
        public TextView dateText;
        public TextView timeText;
        public TextView dateText2;
        public TextView durationText;
    }

    public class StickerOutgoingHolder extends BaseHolder {

        public ImageView avatarView;
        public TextView nameText;
    }

    public class GroupHeaderHolder {

        public TextView subtitleText;
        public LinearLayout groupLayout;
        public TextView dateText;
    }

    public class MediaHolder extends BaseHolder {

        public ImageView retryButton;
        public ImageView cancelButton;
        public CircularProgressBar progressBar;
        public ImageView playButton;
        public TextView sizeText;
        /**
         * Default does nothing. Image and video holders override it to load their thumbnail.
         */
        public void bindMessage(ZangiMessage message) {}
    }

    /**
     * Cached display name and colour for a group sender.
     */
    public class ColoredName {
        public int color;
        public String name;

        public ColoredName(int color, String name) {
            this.color = color;
            this.name = name;
        }
    }

    private List<ZangiMessage> items = new ArrayList<ZangiMessage>();
    private List<ZangiMessage> unreaditems = new ArrayList<ZangiMessage>();
    private Conversation zangiChat;
    private String myFullName;
    private int unreadMessagesCount;

    /**
     * Written by the background lookup threads and read on the UI thread, hence the concurrent
     * map. Keys are numbers as returned by ContactNameFormatter.formatNumber.
     */
    private ConcurrentHashMap<String, ColoredName> contactNamesHM = new ConcurrentHashMap<String, ColoredName>();
    private ListFragment listFragment;
    private TextView mInfoMessageViewGroup;
    private int maxBubbleWidth = 0;


    private boolean isUnreadMessage = false;
    private ZangiMessage unreadMsg = new ZangiMessage();

    private int date_text_size;
    private int additional_dimensions;

    private ThumbnailLoader thumbnailLoader;

    private String searchKey;
    private AsyncTask asyncTask;

    /**
     * Only the top margin is kept. Left, right and bottom are set to 0. It has no effect on API 16
     * and below, or with layout params that are neither relative nor linear.
     */
    private void setBubbleMargin(View view, int topMargin) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            if (view.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams bubbleLayoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                bubbleLayoutParams.setMargins(0, topMargin, 0, 0);
                view.setLayoutParams(bubbleLayoutParams);
            } else if (view.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams bubbleLayoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
                bubbleLayoutParams.setMargins(0, topMargin, 0, 0);
                view.setLayoutParams(bubbleLayoutParams);
            }
        }
    }

    protected StickerService getZangiStickerService() {
        return RunoEngine.getInstance().getStickerService();
    }

    protected static RecordService getRecordService() {
        return ((RunoEngine) RunoEngine.getInstance()).getRecordService();
    }

    public String getMyFullName() {
        return myFullName;
    }

    public void setMyFullName(String myFullName) {
        this.myFullName = myFullName;
    }

    private void setGroupChatContactName(final TextView nameView, TextView timeText,
                                         ZangiMessage message) {
        // The sender name is shown only in group chats, and only on the first message of a run
        // from the same sender.
        if (!zangiChat.isGroup()) {
            nameView.setVisibility(View.GONE);
        } else if(!message.isFirstInGroup()){
            nameView.setVisibility(View.GONE);
        } else {
            final String key = ContactNameFormatter.formatNumber(message.getFrom());
                nameView.setVisibility(View.VISIBLE);
            // Multiplying before dividing keeps integer precision, since 72/100 alone would be 0.
            // With maxBubbleWidth 500, date_text_size 40 and additional_dimensions 20 the limit is
            // 500*72/100 - 40 - 20 = 300 px. While maxBubbleWidth is still 0 the result is
            // negative.
            nameView.setMaxWidth(maxBubbleWidth * 72/100 - date_text_size - additional_dimensions);
            if (contactNamesHM.containsKey(key)) {
                nameView.setText(contactNamesHM.get(key).name);
                nameView.setTextColor(contactNamesHM.get(key).color);
            } else {
                nameView.setText(key);
                nameView.setTextColor(nameView.getResources().getColor(R.color.conversation_group_contact_name_default_color));
                // Lookups run off the UI thread. Until they finish, the view shows the formatted
                // number in the default colour. Several threads may start for the same key before
                // the first one fills the cache.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String name = null;
                        int contactColor = 0;

                        final String zangiNumber = key;
                        final ZangiContact contact = RunoEngine.getInstance()
                                .getContactService().getContactByNumber(zangiNumber);
                        if (contact != null) {
                            ContactColorResolver colorResolver = new ContactColorResolver(nameView.getContext(), false);
                            contactColor = colorResolver.getContactColor(contact.getExtId());

                            name = contact.getName();
                            ConversationAdapter.this.contactNamesHM.put(zangiNumber,
                                    new ColoredName(contactColor, contact.getName()));
                        } else {
                            Profile profile = RunoEngine.getInstance()
                                    .getProfileService().getProfile(zangiNumber);
                            if (profile != null) {
                                if (!StringUtils.isNullOrEmpty(profile.getFirstName()) && !StringUtils.isNullOrEmpty(profile.getLastName())) {
                                    name = profile.getFirstName() + " " + profile
                                            .getLastName();
                                    // A profile name is cached with the view's current text
                                    // colour, which at this point is normally the default colour
                                    // set before the thread started.
                                    ConversationAdapter.this.contactNamesHM.put(zangiNumber,
                                            new ColoredName(nameView.getCurrentTextColor(), name));
                                } else if (!StringUtils.isNullOrEmpty(profile.getFirstName())) {
                                    name = profile.getFirstName();
                                    ConversationAdapter.this.contactNamesHM.put(zangiNumber,
                                            new ColoredName(nameView.getCurrentTextColor(), name));
                                }
                            }
                        }

                        // A view with no Handler is not attached to a window, so there is nothing
                        // to post to and the result is dropped. A name that was found is still
                        // cached for the next bind.
                        if (name == null || nameView.getHandler() == null) {
                            return;
                        }

                        final TextView acquireNameView = nameView;

                        final String nameToShow = name;
                        final int colorToShow = contactColor;
                        acquireNameView.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                acquireNameView.setText(nameToShow);
                                // Only the contact branch sets a colour. For a profile name
                                // contactColor stays 0 and the current text colour is kept.
                                if (colorToShow != 0) {
                                    acquireNameView.setTextColor(colorToShow);
                                }
                            }
                        });
                    }
                }).start();
            }
        }
    }

    public boolean isUnreadMessage() {
        return isUnreadMessage;
    }

    /**
     * Only the removal from items is done under its lock. The rest runs on the caller's thread.
     * unreadMsg is the single placeholder row, removed by equality.
     */
    public void removeUnreadInfoMessage() {
        synchronized (items) {
            items.remove(unreadMsg);
        }
        setDateVisibility(items);
        setItemsAvatarsVisibility();
        unreaditems.clear();
        mInfoMessageViewGroup.setVisibility(View.GONE);
        isUnreadMessage = false;
        unreadMessagesCount = 0;
        notifyDataSetChanged();
    }

    public void onDestroy() {
        // cancel(true) may interrupt the running background work as well as skip onPostExecute.
        if (asyncTask != null && !asyncTask.isCancelled()) {
            asyncTask.cancel(true);
        }
    }

    private static void prepareMediaAnimation(Context context, ZangiMessage item, MediaHolder holder) {
        // Visibility is compared before each set so that repeated progress ticks do not issue
        // redundant view updates.
        if (holder.progressBar.getVisibility() != View.VISIBLE) {
            holder.progressBar.setVisibility(View.VISIBLE);
        }
        if (holder.retryButton.getVisibility() != View.GONE) {
            holder.retryButton.setVisibility(View.GONE);
        }
        if (holder.cancelButton.getVisibility() != View.VISIBLE) {
            holder.cancelButton.setVisibility(View.VISIBLE);
        }
        if (item.isVideoMessage()) {
            if (holder.playButton.getVisibility() != View.GONE) {
                holder.playButton.setVisibility(View.GONE);
            }
        }
        if (item.isIncoming()) {
            holder.sizeText.setText(context.getString(R.string.download_txt) + " (" + FormatUtils.formatFileSize(item.getFileSize()) + ")");
        } else {
            holder.sizeText.setText(context.getString(R.string.upload_txt) + " (" + FormatUtils.formatFileSize(item.getFileSize()) + ")");
        }
        // Starts at the same floor of 5 that setMediaProgress keeps.
        holder.progressBar.setProgress(5.0f);
    }

    private static void setMediaProgress(ZangiMessage item, MediaHolder holder, long progress) {
        if (holder.progressBar.getVisibility() != View.VISIBLE) {
            holder.progressBar.setVisibility(View.VISIBLE);
        }
        if (holder.retryButton.getVisibility() != View.GONE) {
            holder.retryButton.setVisibility(View.GONE);
        }
        if (holder.cancelButton.getVisibility() != View.VISIBLE) {
            holder.cancelButton.setVisibility(View.VISIBLE);
        }
        if (item.isVideoMessage()) {
            if (holder.playButton.getVisibility() != View.GONE) {
                holder.playButton.setVisibility(View.GONE);
            }
        }
        // The ring never shows less than 5, so an upload or download that has just started is
        // still visible. For example, progress 3 is drawn as 5 and progress 40 as 40.
        if (progress > 5) {
            holder.progressBar.setProgress(progress);
        } else {
            holder.progressBar.setProgress(5.0f);
        }
    }

    private static void finishMediaProgress(final ZangiMessage item, final MediaHolder holder) {
        holder.retryButton.setVisibility(View.GONE);
        // The completion animation is armed only once. A second onCompleted while the listener is
        // still attached does not stack another listener. The listener removes itself when the
        // animation ends, so a later completion can arm it again.
        if (holder.progressBar.getListeners().size() == 0) {
            holder.progressBar.setProgress(100.0f);
            holder.progressBar.addListener(new ProgressAnimationListener() {
                @Override
                public void onAnimationEnd(float percent) {
                    super.onAnimationEnd(percent);
                    holder.progressBar.removeListener(this);
                    holder.progressBar.setVisibility(View.GONE);
                    holder.cancelButton.setVisibility(View.GONE);
                    holder.sizeText.setText("");
                    if (item.isVideoMessage()) {
                        holder.playButton.setVisibility(View.VISIBLE);
                    }
                    if(item.isVideoMessage() || item.isImageMessage()) {
                        // Only image and video holders override bindMessage, to reload the
                        // thumbnail now that the transfer has finished. Other holders use the
                        // no-op default.
                        holder.bindMessage(item);
                    }
                }
            });
        }
    }

    private static void hideMediaProgress(ZangiMessage item, MediaHolder holder) {
        holder.retryButton.setVisibility(View.GONE);
        holder.progressBar.setVisibility(View.GONE);
        holder.cancelButton.setVisibility(View.GONE);
        // Resets to 0 so a later transfer on this holder starts from the floor instead of from the
        // old value.
        holder.progressBar.setProgress(0.0f);
        if (item.isVideoMessage()) {
            holder.playButton.setVisibility(View.VISIBLE);
        }
        // Incoming thumbnail messages keep a preview label once the transfer stops. All other
        // media clear the size text.
        if (item.isIncoming() && item.isThumbnailMessage()) {
            if (item.isVideoMessage()) {
                holder.sizeText.setText(R.string.video_prev);
            } else {
                holder.sizeText.setText(R.string.photo_prev);
            }
        } else {
            holder.sizeText.setText("");
        }
    }

    private static void failedMedia(ZangiMessage item, MediaHolder holder) {
        holder.progressBar.setVisibility(View.GONE);
        holder.retryButton.setVisibility(View.VISIBLE);
        holder.progressBar.stopAnimation();
        holder.cancelButton.setVisibility(View.GONE);
        if (item.isVideoMessage()) {
            holder.playButton.setVisibility(View.GONE);
        }
        // Outgoing failures show the failure text. Incoming ones fall back to the preview label,
        // so the retry button is paired with the preview label.
        if (!item.isIncoming()) {
            holder.sizeText.setText(R.string.media_failed);
        } else {
            if (item.isVideoMessage()) {
                holder.sizeText.setText(R.string.video_prev);
            } else {
                holder.sizeText.setText(R.string.photo_prev);
            }
        }
    }

    /**
     * Only progress, completion and failure change the views. onPrepare only logs, and cancel,
     * result and reset are ignored.
     */
    private static TransferCallback createAwsCallback(final ZangiMessage item, final MediaHolder holder) {
        return new TransferCallback() {
            @Override
            public void onPrepare(int type) {
                Logger.d("NEW_ANIM", "prepareMediaAnimation TR");
            }

            @Override
            public void onProgress(int type, long progress) {
                // Holders are recycled, so a transfer may report after its row has been rebound to
                // another message. Only the message whose id the holder still carries gets
                // updated. A holder with a null message id never matches.
                if (item.getMsgId().equalsIgnoreCase(holder.getMessageId())) {
                    Logger.d("NEW_ANIM", "setMediaProgress TR");

                    setMediaProgress(item, holder, progress);
                }
            }

            @Override
            public void onCompleted(int type, String mediaUrl) {
                if (item.getMsgId().equalsIgnoreCase(holder.getMessageId())) {
                    Logger.d("NEW_ANIM", "finishMediaProgress TR");

                    finishMediaProgress(item, holder);
                }
            }

            @Override
            public void onFailed(int type) {
                if (item.getMsgId().equalsIgnoreCase(holder.getMessageId())) {
                    Logger.d("NEW_ANIM", "failedMedia TR");

                    failedMedia(item, holder);
                }
            }

            @Override
            public void onCanceled(int type) {

            }

            @Override
            public void onResult(int type, Object url) {

            }

            @Override
            public void onReset() {

            }
        };
    }

    /**
     * ListView children cover only the visible rows. Position 12 with the first visible at 10 maps
     * to child 2, and rows off screen give null.
     */
    boolean isItemVisible(int position) {
        return listFragment.getListView().getChildAt(position- listFragment.getListView().getFirstVisiblePosition()) != null;
    }

    /**
     * Rows from the searched sender stay opaque and all others are dimmed to 0.4.
     */
    private void findSearchedContactsInAdapter(BaseHolder holder, ZangiMessage message) {
        if(isContactFromQueryString(message)) {
            holder.setAlpha(1.0f);
        }else {
            holder.setAlpha(0.4f);
        }
    }

    private boolean isContactFromQueryString(ZangiMessage message) {
        // An exact match is required. A null searchKey never matches, so every row is dimmed.
        return message.getFrom().equals(searchKey);
    }
}
