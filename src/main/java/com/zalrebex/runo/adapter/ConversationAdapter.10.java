package com.zalrebex.runo.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.runo.R;
import com.zalrebex.runo.RunoEngine;
import com.zalrebex.runo.StickerMarketActivity;
import com.zalrebex.runo.ZangiMainApplication;
import com.zalrebex.runo.listeners.SelectionListener;
import com.zalrebex.runo.text.HtmlImageGetter;
import com.zalrebex.runo.services.Navigator;
import com.zalrebex.runo.fragments.ListFragment;
import com.zalrebex.runo.utils.AnimationUtils;
import com.zalrebex.runo.utils.DateUtils;
import com.zalrebex.runo.utils.DialogUtils;
import com.zalrebex.runo.utils.TimeFormatter;
import com.zalrebex.runo.screens.ScreenFragment;
import com.zalrebex.runo.screens.loaders.ContactAvatarLoader;
import com.zalrebex.runo.screens.loaders.StickerDefaultAmazonLoader;
import com.zalrebex.runo.screens.loaders.StickerLoader;
import com.zalrebex.runo.screens.loaders.StickerMarketLoader;
import com.zalrebex.runo.screens.sms.SmsScreen;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.d.AppConfig;
import com.zalrebex.zangi.core.d.StringUtils;
import com.zalrebex.zangi.core.enums.FileExtensionType;
import com.zalrebex.zangi.core.enums.SearchBy;
import com.zalrebex.zangi.core.services.impl.stickers.StickerInfo;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.files.transfer.TransferCallback;
import com.zalrebex.runo.extended.circularprogressbar.CircularProgressBar;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ConversationAdapter extends BaseAdapter {

    private List<ZangiMessage> items = new ArrayList<>();
    private Context mContext;

    private LayoutInflater mInflater;
    private ContactAvatarLoader avatarInitialLoader = null;
    private float stickerDateLenght;
    private StickerLoader stickerLoader;
    private StickerDefaultAmazonLoader stickerDefaultAmazonLoader;
    private StickerMarketLoader stickerMarketLoader;
    /**
     * This marker item's index in items is compared with the last visible row when a message is
     * deleted.
     */
    private ZangiMessage unreadMsg = new ZangiMessage();

    private ListFragment listFragment;
    private boolean isLeftHanded = false;

    public Navigator mScreenService;
    private Conversation zangiChat;

    private SearchBy searchBy;
    private String searchKey;

    private SelectionListener messageClickHandler;

    private FragmentActivity mActivity;

    private Resources res;

    public class IndexedText {
        public int position;
        public String text;

        public IndexedText(int position, String text) {
            this.position = position;
            this.text = text;
        }
    }

    public class InfoHolder {
        public TextView titleText;
        public LinearLayout contentLayout;
        public TextView infoText;
    }

    /**
     * The holder keeps the id of the message it shows and its transfer callback, so a reused row
     * can be tied to a message.
     */
    public class BaseHolder {
        public View rootView;
        private String messageId;
        private TransferCallback transferCallback;
        public LinearLayout groupLayout;
        public TextView groupText;

        void setMessageId(String messageId) {
            this.messageId = messageId;
        }

        String getMessageId() {
            return messageId;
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
        public TextView sizeText;
        public ImageView cancelButton;
        public CircularProgressBar progressBar;
        public ImageView playButton;

        public void bindMessage(ZangiMessage msg) {
        }
    }

    public class ImageIncomingHolder extends MediaHolder {
        public ImageView avatarView3;
        public TextView nameText;
        public RelativeLayout bubbleLayout;
        public RelativeLayout bubble;
        public TextView dateText;
        public TextView durationText;
        public ImageView thumbnail;

        @Override
        public void bindMessage(ZangiMessage msg) {
            // Thumbnail messages load their picture by getRel(); all others load by their own
            // message id.
            if (msg.isThumbnailMessage()) {
                thumbnailLoader.load(msg.getRel(), thumbnail, R.drawable.deletet_file);
            } else {
                thumbnailLoader.load(msg.getMsgId(), thumbnail, R.drawable.deletet_file);
            }
        }
    }

    public class ImageOutgoingHolder extends MediaHolder {
        public LinearLayout bubbleLayout;
        public RelativeLayout bubbleLayout2;
        public ImageView thumbnailView;
        public TextView dateText;
        public TextView captionText;

        @Override
        public void bindMessage(ZangiMessage msg) {
            thumbnailLoader.load(msg.getMsgId(), thumbnailView, R.drawable.deletet_file);
        }
    }

    public class VideoOutgoingHolder extends MediaHolder {
        public LinearLayout cloudFileLayout;
        public RelativeLayout bubble;
        public TextView dateText;
        public TextView nameText;
        public ImageView thumbnailView;

        @Override
        public void bindMessage(ZangiMessage msg) {
            thumbnailLoader.load(msg.getMsgId(), thumbnailView, R.drawable.deletet_file);
        }
    }

    public class SystemMessageHolder extends BaseHolder {
        public RelativeLayout actionLayout;
        public RelativeLayout bubbleLayout;
        public ImageView iconView;
        public TextView timeText;
        public TextView nameText;
    }

    public class StickerIncomingHolder extends MediaHolder {
        public ImageView avatarView4;
        public TextView nameText;
        public TextView fileSizeText;
        public ProgressBar progressBar4;
        public ImageView stickerImage;
    }

    public class StickerOutgoingHolder extends BaseHolder {
        public TextView nameText;
        public ImageView avatarView;
    }

    private void updateStickerIncomingView(final ZangiMessage message, final StickerIncomingHolder holder, final int position) {
        holder.stickerImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return SelectedIthemsOnLongClickFunctionality(position, holder.rootView);
            }
        });

        buildAvatarClickListener(holder.avatarView4, message);

        holder.stickerImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // In selection mode a tap toggles the row's selection instead of opening the
                // sticker menu.
                if (isInSelectedMode()) {
                    SelectedIthemsOnClickFunctionality(position, holder.rootView);
                } else {
                    StickerInfo stickerInfo = getZangiStickerService().getStickerInfo(message.getMsgInfo());
                    // Stickers with no info or an id below 2000 always open the menu. Higher ids
                    // open the menu only once their file is downloaded; otherwise the market
                    // screen opens.
                    if (stickerInfo == null || (stickerInfo != null && Integer.parseInt(stickerInfo.getId()) < 2000)) {
                        showMenuDialogForSticker(mContext.getString(R.string.sticker_message), mContext, false, message, holder, true);
                    } else if (getZangiStickerService().isDownloaded(stickerInfo.getPath(true))) {
                        showMenuDialogForSticker(mContext.getString(R.string.sticker_message), mContext, false, message, holder, true);
                    } else {
                        showDownloadStickerScreen(message);
                    }

                }
            }
        });

        // The avatar is shown only on the first message of a group, and hidden otherwise because
        // rows are reused.
        if (message.isFirstInGroup()) {
            holder.avatarView4.setVisibility(View.VISIBLE);
            avatarInitialLoader.load(message.getFrom(), holder.avatarView4, R.drawable.chat_default_avatar);
        } else {
            holder.avatarView4.setVisibility(View.GONE);
        }

        // The day header appears only on messages flagged to show a date. Otherwise it is hidden
        // explicitly, since a reused row may have shown one.
        if (message.isShowDate()) {
            holder.groupLayout.setVisibility(View.VISIBLE);
            holder.groupText.setText(getConversationGroup(message));
        }

        else {
            holder.groupLayout.setVisibility(View.GONE);
        }

        // Any failure to get or parse the sticker id leaves id at 0, which sends the message down
        // the lookup-by-msgInfo path.
        int id = 0;
        try {
            id = Integer.valueOf(getZangiStickerService().getStickerInfo(message.getMsgInfo()).getId());
        } catch (Exception e) {
        }
        // Id ranges decide the loader. At 2000 and above the market loader is used. From 1000 to
        // 1999 the stickerLoader is used, with an explicit height. At 0 the sticker map is
        // checked, falling back to the default Amazon loader. Any other id loads nothing.
        if (id >= 2000) {
            stickerMarketLoader.load(holder.progressBar4, message, holder.stickerImage, R.drawable.sticker_loading);
        } else if(id >=1000) {
            holder.stickerImage.getLayoutParams().height = stickerLoader.getStickerHeight(message.getMsgInfo());
            stickerLoader.load(message.getMsgInfo(), holder.stickerImage, 0);
        } else if (id == 0) {
            String msgInfo = message.getMsgInfo();
            // The stickers map translates msgInfo into a loader tag. The tag, not msgInfo, is then
            // used for both height and loading.
            if (stickerLoader.getStickers().containsKey(msgInfo)) {
                String tag = stickerLoader.getStickers().get(msgInfo);
                holder.stickerImage.getLayoutParams().height = stickerLoader.getStickerHeight(tag);
                stickerLoader.load(tag, holder.stickerImage, 0);
            } else {
                stickerDefaultAmazonLoader.load(holder.progressBar4, message, holder.stickerImage, R.drawable.sticker_loading);
            }
        }
    }

    private View buildStickerOutgoingView(final ZangiMessage message, final StickerOutgoingHolder holder, final int position) {
        View view;
        // Left-handed mode uses a mirrored outgoing layout. Both layouts must provide the same
        // view ids.
        if (isLeftHanded) {
            view = mInflater.inflate(R.layout.message_row_sticker_outgoing_left, null);
        } else {
            view = mInflater.inflate(R.layout.message_row_sticker_outgoing, null);
        }
        holder.avatarView = (ImageView) view.findViewById(R.id.file_outgoing_sticker);
        holder.nameText = (TextView) view.findViewById(R.id.message_outgoing_date);
        holder.groupText = (TextView) view.findViewById(R.id.group_text);
        holder.groupLayout = (LinearLayout) view.findViewById(R.id.group_layout);
        holder.nameText.setVisibility(View.VISIBLE);
        view.setTag(holder);

        return view;
    }

    private void fillStickerOutgoingView(final ZangiMessage message, final StickerOutgoingHolder holder, final int position) {
        String msgTime = TimeFormatter.format(message.getTime(), mContext);
        holder.nameText.setText(msgTime);
        // The sticker is made at least as wide as the time text plus stickerDateLenght, so the
        // time fits under it. For example, 40 px of text plus 12 gives 52.
        holder.avatarView.setMinimumWidth((int)(AnimationUtils.measureText(msgTime, holder.nameText.getTextSize()) + stickerDateLenght));

        int id = 0;
        try {
            id = Integer.valueOf(getZangiStickerService().getStickerInfo(message.getMsgInfo()).getId());
        } catch (Exception e) {
        }
        // This uses the same id ranges as the incoming sticker view, but the market and default
        // loaders are called without a progress bar.
        if (id >= 2000) {
            stickerMarketLoader.load(message, holder.avatarView, R.drawable.sticker_loading);
        } else if(id >=1000) {
            holder.avatarView.getLayoutParams().height = stickerLoader.getStickerHeight(message.getMsgInfo());
            stickerLoader.load(message.getMsgInfo(), holder.avatarView, 0);
        } else if (id == 0) {
            String msgInfo = message.getMsgInfo();
            if (stickerLoader.getStickers().containsKey(msgInfo)) {
                String tag = stickerLoader.getStickers().get(msgInfo);
                holder.avatarView.getLayoutParams().height = stickerLoader.getStickerHeight(tag);
                stickerLoader.load(tag, holder.avatarView, 0);
            } else {
                stickerDefaultAmazonLoader.load(message, holder.avatarView, R.drawable.sticker_loading);
            }
        }

        // In DATE search, searchKey holds epoch milliseconds. Messages on that same day are drawn
        // at alpha 0.4.
        if (searchBy == SearchBy.CONTACTS) {
            findSearchedContactsInAdapter(holder, message);
        } else if (searchBy == SearchBy.DATE) {
            long key = Long.parseLong(searchKey);
            if (DateUtils.isSameDay(key, message.getTime())) {
                holder.setAlpha(0.4F);
            } else {
                holder.setAlpha(1.0F);
            }
        } else {
            // Alpha is reset to 1 in every non-matching case because row views are reused and may
            // still carry an earlier dimming.
            holder.setAlpha(1.0F);
        }
    }

    private void updateStickerOutgoingView(final ZangiMessage message, final StickerOutgoingHolder holder, final int position) {
        holder.avatarView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return SelectedIthemsOnLongClickFunctionality(position, holder.rootView);
            }
        });
        holder.avatarView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isInSelectedMode()) {
                    SelectedIthemsOnClickFunctionality(position, holder.rootView);
                } else {
                    showMenuDialogForSticker(mContext.getString(R.string.sticker_message), mContext, false, message, holder, true);
                }
            }
        });

        if (message.isShowDate()) {
            holder.groupLayout.setVisibility(View.VISIBLE);
            holder.groupText.setText(getConversationGroup(message));
        }

        else {
            holder.groupLayout.setVisibility(View.GONE);
        }

        holder.nameText.setText(TimeFormatter.format(message.getTime(), mContext));

        if (message.getMsgStatus() < 1) {
            // A status below 1 means the message is not yet confirmed. If it was sent less than
            // 500 ms ago it gets the empty icon and is checked again after 500 ms; anything older
            // gets the trying icon.
            long timeDifference = Math.abs(System.currentTimeMillis() - message.getTime());
            if (timeDifference < 500) {
                holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_empty, 0);
                ZangiApplication.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The recheck runs only if the adapter still has a context, the row is
                        // visible and the item is still below status 1. It reads
                        // items.get(position) afresh because the list may have changed in the
                        // meantime.
                        if (mContext != null && isItemVisible(position) && items.get(position).getMsgStatus() < 1) {
                            updateStickerOutgoingView(items.get(position), holder, position);
                        }
                    }
                }, 500);
            } else {
                holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_trying, 0);
            }
        } else {
            if (message.getMsgStatus() == 1) {
                holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_sent, 0);
            }
            if (message.getMsgStatus() == 2) {
                holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_delivered, 0);
            }
        }
        // This is applied last, so the seen icon overrides the sent or delivered icon set above.
        if (message.isSeen()) {
            holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_seen, 0);
        }
    }

    /**
     * This counts CRLF, CR or LF breaks. "a\r\nb" gives 2. Trailing breaks are dropped by split,
     * so "a\n" gives 1, and "" also gives 1.
     */
    private static int countLines(String s) {
        String arrstring[] = s.split("\r\n|\r|\n");
        return arrstring.length;
    }

    private void detectAdress(final TextView addressTextView, final ZangiMessage message) {

        final AsyncTask locactionAtdress = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                Geocoder gCoder = new Geocoder(mContext, Locale.getDefault());
                // msgInfo is expected as "lat*lon", e.g. "40.1*44.5" gives lat 40.1 and lon 44.5.
                // Text without '*' makes substring throw here.
                double lat = Double.parseDouble(message.getMsgInfo().substring(0, message.getMsgInfo().indexOf("*")));
                double lon = Double.parseDouble(message.getMsgInfo().substring(message.getMsgInfo().indexOf("*") + 1, message.getMsgInfo().length()));
                List<android.location.Address> addressess = null;
                try {
                    // Geocoding runs on the background executor. An IOException leaves the list
                    // null, and the view is not touched.
                    addressess = gCoder.getFromLocation(lat, lon, 1);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                final List<Address> finalAddresses = addressess;
                // Views may only be changed on the UI thread, so the result is handed over there.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (finalAddresses != null && finalAddresses.size() > 0) {
                            Address address = finalAddresses.get(0);
                            StringBuilder addressBuilder = new StringBuilder("");
                            String line = address.getAddressLine(0);
                            // The first address line is preferred, with the thoroughfare as the
                            // fallback. If both are null the text becomes "null ", which the check
                            // below skips.
                            addressBuilder.append(line == null ? address.getThoroughfare() : line).append(" ");
                            String addressText = addressBuilder.toString();
                            if (!addressText.equals("null ")) {
                                if (message.getMsgInfo().length() > 1) {
                                    addressTextView.setVisibility(View.VISIBLE);
                                    addressTextView.setText(addressText);
                                }
                            }
                        }
                    }
                });
                return null;
            }
        };

        locactionAtdress.executeOnExecutor(ZangiApplication.getMainExecutor2());
    }

    private void downloadMessage(ZangiMessage message, MediaHolder holder) {
        // A download starts for status -5 or for an invalid local file, and only when the network
        // is connected.
        if (message.getMsgStatus() == -5 || !message.isValidFile()) {
            if (RunoEngine.getInstance().getNetworkManager().isConnected()) {
                // With auto-download mode 0, videos over 20971520 bytes (20 × 1048576) ask through
                // downloadLargeFile instead of starting at once.
                if (message.getMsgType().equals(ZangiMessage.MessageType.VIDEO) && (0 == RunoEngine.getInstance().getDownloadSettings().getAutoDownloadMode()) && (message.getFileSize() > 20971520)) {
                    downloadLargeFile(R.string.large_file_texxt, R.string.titel_zangi, holder, message);
                } else {
                    holder.avatarView.setVisibility(View.GONE);
                    RunoEngine.getInstance().getMessageService().downloadFile(message);
                }
            } else {
                ScreenFragment.showMessage(mActivity, R.string.not_connected_system_error);
            }
        }
    }

    private void uploadMessage(ZangiMessage message, MediaHolder holder) {
        // Unlike the voice and file variants below, this matches status -5 exactly rather than any
        // status at or below -5.
        if (message.getMsgStatus() == -5) {
            if (RunoEngine.getInstance().getNetworkManager().isConnected()) {
                RunoEngine.getInstance().getMessageService().uploadFile(message);
                holder.avatarView.setVisibility(View.GONE);
            } else {
                ScreenFragment.showMessage(mActivity, R.string.not_connected_system_error);
            }
        }
    }

    private void uploadVoiceMessage(ZangiMessage message, ImageView playButton) {
        // Any status at or below -5 triggers a retry here.
        if (message.getMsgStatus() <= -5) {
            if (RunoEngine.getInstance().getNetworkManager().isConnected()) {
                RunoEngine.getInstance().getMessageService().uploadFile(message);
                playButton.setImageResource(R.drawable.vois_msg_play);
            } else {
                ScreenFragment.showMessage(mActivity, R.string.not_connected_system_error);
            }
        }
    }

    private void downloadVoiceMessage(ZangiMessage message, ImageView playButton) {
        if (message.getMsgStatus() <= -5) {
            if (RunoEngine.getInstance().getNetworkManager().isConnected()) {
                RunoEngine.getInstance().getMessageService().downloadFile(message);
                playButton.setImageResource(R.drawable.vois_msg_play);
            } else {
                ScreenFragment.showMessage(mActivity, R.string.not_connected_system_error);
            }
        }
    }

    private void uploadFileMessage(ZangiMessage message, ImageView playButton, FileExtensionType extension) {
        if (message.getMsgStatus() <= -5) {
            if (RunoEngine.getInstance().getNetworkManager().isConnected()) {
                RunoEngine.getInstance().getMessageService().uploadFile(message);
                AnimationUtils.setFileIcon(playButton, extension);
            } else {
                ScreenFragment.showMessage(mActivity, R.string.not_connected_system_error);
            }
        }
    }

    private void downloadFileMessage(ZangiMessage message, ImageView playButton, FileExtensionType extension) {
        if (message.getMsgStatus() <= -5) {
            if (RunoEngine.getInstance().getNetworkManager().isConnected()) {
                RunoEngine.getInstance().getMessageService().downloadFile(message);
                AnimationUtils.setFileIcon(playButton, extension);
            } else {
                ScreenFragment.showMessage(mActivity, R.string.not_connected_system_error);
            }
        }
    }

    /**
     * Menu ids are built in a fixed order: delete, forward, then resend if isSticker, then info if
     * canShowInfo allows it. messageClickHandler receives that list. With no handler set, nothing
     * is shown.
     */
    public void showMenuDialogForSticker(String text, Context context, boolean isSticker, ZangiMessage msg, BaseHolder cell, boolean isSticker2) {
        AlertDialog.Builder builder = DialogUtils.createBuilder(context);
        final View view = LayoutInflater.from(ZangiMainApplication.getContext()).inflate(R.layout.title_bar, null);
        TextView title = (TextView) view.findViewById(R.id.title_id);
        title.setText(text);
        builder.setCustomTitle(view);

        List<Integer> itemID = new ArrayList<>();
        if (ZangiMessage.MessageType.SYSTEM != msg.getMsgType()) {
            itemID.add(R.string.delete);

            itemID.add(R.string.forward_title);

        } else {
            itemID.add(R.string.delete);
            itemID.add(R.string.forward_title);

        }

        if (isSticker) {
            itemID.add(R.string.resend_title);
        }
        if (canShowInfo(msg, zangiChat.isGroupChat())) {
            itemID.add(R.string.msg_status_info);
        }

        if (null != messageClickHandler)
            messageClickHandler.showMenu(itemID, msg);
    }

    private void forwardMessage(ZangiMessage msg) {
        Intent intent = new Intent();
        intent.putExtra(AppConfig.forwardMessageObject, msg);
        intent.putExtra(AppConfig.forwardMessageTitle, R.string.forward_title);
        mScreenService.openScreen(SmsScreen.class, intent, null, false);
    }

    private void forwardMessages(ArrayList<String> forwardMessages) {
        Intent intent = new Intent();
        intent.putStringArrayListExtra(AppConfig.forwardMessageObjectIdsList, forwardMessages);
        intent.putExtra(AppConfig.forwardMessageTitle, R.string.forward_title);
        mScreenService.openScreen(SmsScreen.class, intent, null, false);
    }

    private void showDownloadStickerScreen(ZangiMessage msg) {
        Context context = ZangiMainApplication.getContext();
        String stickerInfo = msg.getMsgInfo();
        // The part of msgInfo before the first '_' is read as the sticker group id and stored in
        // preferences for the market screen. Text without a numeric prefix makes valueOf throw.
        int id = Integer.valueOf(stickerInfo.split("_")[0]);
        RunoEngine.getInstance().getPreferences().putInt(AppConfig.stickersGroupId, id);
        Intent intent = new Intent(context, StickerMarketActivity.class);
        // The activity is started from the application context rather than an activity, which
        // Android only allows with FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void deleteMessage(final ZangiMessage message) {
        if (message.isFileMessage()) {
        }
        int position = items.indexOf(message);
        // The list is changed and the adapter notified under the items lock.
        synchronized (items) {
            // If the removed message carried the day header and is not the last item, the next
            // item takes over showing the date, so the day label stays.
            if (items.size() >= 2 && message.isShowDate() && position < items.size() - 1) {
                items.get(position + 1).setShowDate(true);
            }
            items.remove(message);
            setItemsAvatarsVisibility();
            notifyDataSetChanged();
        }
        // The row for the deleted position is hidden and removed from the layout at once, instead
        // of waiting for the list to relayout.
        View visibleChild = listFragment.getListView().getChildAt(position - listFragment.getListView().getFirstVisiblePosition());
        if (visibleChild != null) {
            visibleChild.setVisibility(View.GONE);
            listFragment.getListView().removeViewInLayout(visibleChild);
        }
        // The item that moved into the freed position is refreshed, because its header or avatar
        // may have changed.
        if (position < items.size() && position > -1) {
            updateItem(items.get(position));
        }

        RunoEngine.getInstance().getChatService().removeMessage(message.getMsgId());
        Conversation conversation = RunoEngine.getInstance().getChatService().findConversation(message.getChat());
        // A conversation whose id is 0 after the removal is deleted. For a group chat, the screen
        // is also closed.
        if (conversation != null && conversation.getId() == 0) {
            RunoEngine.getInstance().getChatService().deleteConversation(conversation);
            if (conversation.isGroupChat()) {
                mActivity.finish();
            }

        }

        int indexOfUnreadMessage = items.indexOf(unreadMsg);
        // The unread marker is removed when it sits on the last visible row after the deletion.
        if (indexOfUnreadMessage == listFragment.getListView().getLastVisiblePosition()) {
            removeUnreadInfoMessage();
        }

        ///send Broadcast to badge
        if (conversation != null) {
            // This broadcast lets the tab badge recount for the conversation's jid.
            Intent intent = new Intent("com.zalrebex.runo.ScreenTabSms.badge");
            intent.putExtra("com.zalrebex.runo.c_jid", conversation.getJid());
            mActivity.sendBroadcast(intent);
        }
    }

    private void menuDialogForTextMessage(String text, Context context, final ZangiMessage msg) {
        AlertDialog.Builder builder = DialogUtils.createBuilder(context);
        LayoutInflater.from(ZangiMainApplication.getContext());
        String ms = DateUtils.prepareHtml(text);
        builder.setCancelable(true);
        builder.setTitle(ms == null ? StringUtils.getEmptyString() : Html.fromHtml(ms, new HtmlImageGetter(res, false), null));
        List<Integer> itemID = new ArrayList<>();
        // Non-system messages get copy, info if allowed, delete, edit (only for outgoing messages
        // where canDeleteEverywhere holds), and forward. System messages get only copy and delete.
        // The handler receives the ids in this order.
        if (ZangiMessage.MessageType.SYSTEM != msg.getMsgType()) {
            itemID.add(R.string.copy_title_message);
            if (canShowInfo(msg, zangiChat.isGroupChat())) {
                itemID.add(R.string.msg_status_info);
            }
            itemID.add(R.string.delete);

            if (!msg.isIncoming() && canDeleteEverywhere(msg)) {
                itemID.add(R.string.edit);
            }

            itemID.add(R.string.forward_title);

        } else {
            itemID.add(R.string.copy_title_message);
            itemID.add(R.string.delete);
        }

        CharSequence[] cs = new CharSequence[itemID.size()];
        for (int i = 0; i < cs.length; i++) {
            cs[i] = context.getResources().getString(itemID.get(i));
        }

        if (null != messageClickHandler)
            messageClickHandler.showMenu(itemID, msg);
    }

}
