package com.zalrebex.runo.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.text.Spanned;
import android.text.util.Linkify;
import android.view.LayoutInflater;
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
import com.zalrebex.runo.extended.circularprogressbar.CircularProgressBar;
import com.zalrebex.runo.screens.loaders.ContactAvatarLoader;
import com.zalrebex.runo.services.player.VoicePlayer.PlaybackState;
import com.zalrebex.runo.text.HtmlImageGetter;
import com.zalrebex.runo.utils.AnimationUtils;
import com.zalrebex.runo.utils.DateUtils;
import com.zalrebex.runo.utils.DimenUtils;
import com.zalrebex.runo.utils.LinkMovementFactory;
import com.zalrebex.runo.utils.TimeFormatter;
import com.zalrebex.zangi.CoreEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.enums.SearchType;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.transfer.callback.TransferCallback;
import com.zalrebex.zangi.core.d.Logger;
import com.zalrebex.zangi.core.d.StringUtils;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class ConversationAdapter extends BaseAdapter {

    private static final String TAG = ConversationAdapter.class.getSimpleName();
    private LayoutInflater mInflater;
    private Context mContext;
    private List<ZangiMessage> items = new ArrayList<ZangiMessage>();
    private ContactAvatarLoader avatarInitialLoader = null;
    private SearchType searchBy;
    private String searchKey;
    private int maxBubbleWidth = 0;
    private boolean isLeftHanded = false;
    /**
     * Matches a run of 9 to 20 digits, optionally preceded by a plus sign. It is used to turn
     * phone numbers in message text into tel links.
     */
    Pattern patern = Pattern.compile("((\\+[0-9]{9,20}))|(([0-9]{9,20}))");
    private Map<String, Spanned> smiliesMap;
    private Resources res;


    /**
     * Pairs a text with the position it belongs to.
     */
    public class IndexedText {
        public int position;
        public String text;

        public IndexedText(int position, String text) {
            this.position = position;
            this.text = text;
        }

    }//class IndexedText


    /**
     * Common row holder. messageId records which message the row currently shows, so asynchronous
     * callbacks can detect that the row was reused. transferCallback keeps the listener passed to
     * a started transfer.
     */
    public class BaseHolder {
        public View rootView;

        public LinearLayout groupLayout;
        public TextView groupText;
        private String messageId;
        private TransferCallback transferCallback;

        void setMessageId(String messageId) {
            this.messageId = messageId;
        }

        String getMessageId() {
            return messageId;
        }

        void setTransferCallback(TransferCallback callback) {
            this.transferCallback = callback;
        }

        TransferCallback getTransferCallback() {
            return this.transferCallback;
        }

        /**
         * rootView must be assigned before this is called.
         */
        public void setAlpha(float alpha) {
            this.rootView.setAlpha(alpha);
        }

    }//class BaseHolder

    /**********************************************************/
    /****************** Text Incoming Layout ************************/
    public class TextIncomingHolder extends BaseHolder {
        public ImageView avatar;
        public TextView timeText;
        public TextView messageText;
        public LinearLayout container;
        public TextView statusText;
        public RelativeLayout bubble;
        public ImageView statusIcon;
        public TextView dateText;
    }//TextIncomingHolder

    /****************** Text Incoming Layout (END) **********************/
    /**********************************************************/

    public class ContactHolder extends TextIncomingHolder {
        public View contentView;
    }//ContactHolder

    /**
     * true enables the view at full opacity, and false disables it at half opacity.
     */
    private void setVoiceButtonState(View view, boolean isState) {
        if (isState) {
            view.setAlpha(1);
            view.setEnabled(true);
        } else {
            view.setAlpha(0.5f);
            view.setEnabled(false);
        }
    }


    private View buildVoiceOutgoingView(final ZangiMessage message, VoiceOutgoingHolder holder, final int position) {
        View convertView;
        if (isLeftHanded) {
            convertView = mInflater.inflate(R.layout.message_row_voice_outgoing_left, null);
        } else {
            convertView = mInflater.inflate(R.layout.message_row_voice_outgoing, null);
        }
        holder.groupText = (TextView) convertView.findViewById(R.id.group_text);
        holder.groupLayout = (LinearLayout) convertView.findViewById(R.id.group_layout);
        holder.cloudLayout = (LinearLayout) convertView.findViewById(R.id.outgoing_message_layout);
        holder.durationText = (TextView) convertView.findViewById(R.id.outgoing_voice_message);
        holder.playButton6 = (ImageView) convertView.findViewById(R.id.outgoing_voice_play_button);
        holder.avatarView = (ImageView) convertView.findViewById(R.id.reload_button_outgoing);
        holder.seekBar = (SeekBar) convertView.findViewById(R.id.player_seek_bar);
        holder.bubbleLayout = (RelativeLayout) convertView.findViewById(R.id.layout_cloud_outgoing);
        holder.dateText = (TextView) convertView.findViewById(R.id.message_outgoing_date);
        holder.bubbleLayout.setVisibility(View.VISIBLE);
        holder.durationText.setVisibility(View.VISIBLE);
        // maxBubbleWidth must be set before rows are built. At its initial 0, the bubble gets a
        // zero width.
        holder.cloudLayout.getLayoutParams().width = maxBubbleWidth;
        holder.progressBar6 = (ProgressBar) convertView.findViewById(R.id.file_progress_bar);
        return convertView;
    }//buildVoiceOutgoingView

    private void fillVoiceOutgoingView(final ZangiMessage message, final VoiceOutgoingHolder holder, final int position) {

        if (message.isShowDate()) {
            holder.groupLayout.setVisibility(View.VISIBLE);
            holder.groupText.setText(getConversationGroup(message));
        } else {
            holder.groupLayout.setVisibility(View.GONE);
        }

        // Only the first message of a group gets the tailed bubble and a 5 dp margin. Following
        // messages use the plain bubble with no margin.
        if (message.isFirstInGroup()) {
            if (isLeftHanded) {
                holder.cloudLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_left);
            } else {
                holder.cloudLayout.setBackgroundResource(R.drawable.conversation_bubble_tail);
            }

            setBubbleMargin(holder.cloudLayout, DimenUtils.dpToPx(5));

        } else {

            if (isLeftHanded) {
                holder.cloudLayout.setBackgroundResource(R.drawable.conversation_bubble_green_left);
            } else {
                holder.cloudLayout.setBackgroundResource(R.drawable.conversation_bubble_green);
            }
            setBubbleMargin(holder.cloudLayout, 0);
        }


        if (searchBy == SearchType.CONTACTS) {
            findSearchedContactsInAdapter(holder, message);
        } else if (searchBy == SearchType.DATE) {
            // For a date search, searchKey must hold a millisecond timestamp as a decimal string.
            // Any other value makes parseLong throw NumberFormatException. Messages on the same
            // day as the key are drawn at 0.4 alpha and all others at full alpha.
            if (DateUtils.isSameDay(Long.parseLong(searchKey), message.getTime())) {
                holder.setAlpha(0.4f);
            } else {
                // Alpha is reset to 1 explicitly on every path because the row view may have been
                // dimmed for an earlier message.
                holder.setAlpha(1);
            }
        } else {
            holder.setAlpha(1);
        }

        AnimationUtils.setMessageText(message.getMsg(), holder.durationText);

        // A transfer is started only for a message that has a transfer id and a status of -2.
        // Every other case clears the holder's callback and hides the progress bar, so a reused
        // row keeps no state from its previous message.
        if (message.getFileTransferId() > 0) {
            if (message.getMsgStatus() == -2) {
                holder.setTransferCallback(new TransferCallback() {
                    @Override
                    public void onStart(int i) {
                    }

                    @Override
                    public void onProgress(int i, long l) {
                        // Holders are reused for other rows, so progress is shown only while the
                        // holder still carries this message's id.
                        if (message.getMsgId().equalsIgnoreCase(holder.getMessageId())) {
                            holder.progressBar6.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onComplete(int i, String s) {
                        if (message.getMsgId().equalsIgnoreCase(holder.getMessageId())) {
                            holder.progressBar6.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onCancel(int i) {
                    }

                    @Override
                    public void onFinish() {
                    }

                    @Override
                    public void onResult(int i, Object o) {
                    }

                    @Override
                    public void onPause(int i) {
                    }
                });
                CoreEngine.getInstance().getTransferManager().startTransfer(message, holder.getTransferCallback());
            } else {
                holder.setTransferCallback(null);
                holder.progressBar6.setVisibility(View.GONE);
            }
        } else {
            holder.setTransferCallback(null);
            holder.progressBar6.setVisibility(View.GONE);
        }
    }

    private void updateVoiceOutgoingView(final ZangiMessage message, final VoiceOutgoingHolder holder,
                                         final int position) {
        holder.cloudLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode()) {
                    SelectedIthemsOnClickFunctionality(position, holder.rootView);
                }
            }
        });
        View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                return SelectedIthemsOnLongClickFunctionality(position, holder.rootView);
            }
        };
        holder.cloudLayout.setOnLongClickListener(onLongClickListener);
        holder.playButton6.setOnLongClickListener(onLongClickListener);

        // The seek bar is bound to the service by message id, so the service can drive the bar of
        // the message being played.
        getRecordService().bindSeekBar(message.getMsgId(), holder.seekBar);
        holder.seekBar.setOnLongClickListener(onLongClickListener);
        holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeking happens only when the user releases the thumb, not on every progress
                // change.
                getRecordService().seekTo(message.getFilePath(), message.getMsgId(), seekBar);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                holder.playButton6.setImageResource(R.drawable.vois_msg_play);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
            }
        });

        holder.playButton6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode()) {
                    SelectedIthemsOnClickFunctionality(position, holder.rootView);
                } else {
                    String filePath = message.getFilePath();
                    try {
                        // The icon reflects the playing state before play() is called. If play()
                        // throws IOException, the icon has already changed.
                        if (getRecordService().isPlaying()) {
                            holder.playButton6.setImageResource(R.drawable.audio_file_msg_pause);
                        } else {
                            holder.playButton6.setImageResource(R.drawable.vois_msg_play);
                        }
                        getRecordService().play(filePath, message.getMsgId(), holder.seekBar);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        });
        holder.avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reload button is shown only for status -5 and uploads the voice message
                // again.
                uploadVoiceMessage(message, holder.playButton6);
            }
        });
        holder.dateText.setText(TimeFormatter.formatTime(message.getTime(), mContext));
        // Status values below 1 are pending, 1 is sent and 2 is delivered. Other values leave the
        // drawable as it was.
        if (message.getMsgStatus() < 1) {
            // A pending message (status below 1) stamped within the last 500 ms gets the empty
            // status icon and is checked again 500 ms later. Older pending messages show the
            // trying icon instead.
            if (Math.abs(System.currentTimeMillis() - message.getTime()) < 500) {
                holder.dateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_empty, 0);
                ZangiApplication.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The delayed runnable can fire after the adapter's context is gone, so it
                        // does nothing then.
                        if (mContext == null) {
                            return;
                        }
                        // It re-reads the message at this position instead of the captured one, so
                        // a status change made in the meantime is seen. The row is redrawn, and
                        // the 500 ms check re-armed, only while the row is visible and the status
                        // is still below 1.
                        if (isItemVisible(position) && items.get(position).getMsgStatus() < 1) {
                            updateVoiceOutgoingView(items.get(position), holder, position);
                        }
                    }
                }, 500);
            } else {
                holder.dateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_trying, 0);
            }
        } else {
            if (message.getMsgStatus() == 1) {
                holder.dateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_sent, 0);
            }
            if (message.getMsgStatus() == 2) {
                holder.dateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_delivered, 0);
            }
        }

        // This is set after the sent and delivered icons, so a seen message always shows the seen
        // icon whatever its status.
        if (message.isSeen()) {
            holder.dateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_seen, 0);
        }
        // The play button is active only while the record service is in the READY state. Otherwise
        // it is dimmed to 0.5 alpha and disabled.
        setVoiceButtonState(holder.playButton6, getRecordService().getPlaybackState().equals(PlaybackState.READY));

        // status -5 shows the reload button, which uploads the voice message again
        if (message.getMsgStatus() == -5) {
            holder.avatarView.setVisibility(View.VISIBLE);
        } else {
            holder.avatarView.setVisibility(View.GONE);
        }
        // While this message is the one playing, the row shows the pause icon and the live
        // progress text and returns early. That skips the reset to the play icon and the duration
        // text below.
        if (getRecordService().getCurrentMessageId().equals(message.getMsgId())) {
            if (getRecordService().getCurrentState().equals(PlaybackState.IN_PLAY)) {
                holder.playButton6.setImageResource(R.drawable.audio_file_msg_pause);
                holder.durationText.setText(getRecordService().getCurrentProgressText());
                return;
            }
        }
        holder.playButton6.setImageResource(R.drawable.vois_msg_play);
        AnimationUtils.setMessageText(message.getMsg(), holder.durationText);
    }

    public class VoiceOutgoingHolder extends MediaHolder {
        public LinearLayout cloudLayout;
        public SeekBar seekBar;
        public ImageView playButton6;
        public ProgressBar progressBar6;

        public RelativeLayout bubbleLayout;
        public TextView dateText;
        public TextView durationText;
    }

    private View buildTextIncomingView(final ZangiMessage message, TextIncomingHolder holder, final int position) {
        View convertView;
        if (isLeftHanded) {
            convertView = mInflater.inflate(R.layout.message_row_incoming_left, null);
        } else {
            convertView = mInflater.inflate(R.layout.message_row_incoming, null);
        }

        holder.groupText = (TextView) convertView.findViewById(R.id.group_text);
        holder.groupLayout = (LinearLayout) convertView.findViewById(R.id.group_layout);
        holder.container = (LinearLayout) convertView.findViewById(R.id.incoming_message_layout);
        holder.avatar = (ImageView) convertView.findViewById(R.id.contact_avatar);
        holder.timeText = (TextView) convertView.findViewById(R.id.contact_name);
        holder.messageText = (TextView) convertView.findViewById(R.id.incoming_message);
        holder.statusText = (TextView) convertView.findViewById(R.id.message_incoming_date);
        holder.statusIcon = (ImageView) convertView.findViewById(R.id.link_thumb);
        holder.dateText = (TextView) convertView.findViewById(R.id.link_description);
        holder.bubble = (RelativeLayout) convertView.findViewById(R.id.layout_cloud_incoming);
        holder.bubble.setVisibility(View.VISIBLE);
        holder.messageText.setVisibility(View.VISIBLE);
        return convertView;
    }//buildTextIncomingView

    private void fillTextIncomingView(final ZangiMessage message, final TextIncomingHolder holder, final int position) {
        holder.statusText.setText(TimeFormatter.formatTime(message.getTime(), mContext));
        setOrientation(message, holder.container);
        setGroupChatContactName(holder.timeText, holder.statusText, message);

        // The avatar is loaded and shown only on the first message of a group and hidden on the
        // rest.
        if (message.isFirstInGroup()) {
            holder.avatar.setVisibility(View.VISIBLE);
            avatarInitialLoader.load(message.getFrom(), holder.avatar, R.drawable.chat_default_avatar);
            if (isLeftHanded) {
                holder.container.setBackgroundResource(R.drawable.conversation_bubble_tail_grey_left);
            } else {
                holder.container.setBackgroundResource(R.drawable.conversation_bubble_tail_grey);
            }
            setBubbleMargin(holder.bubble, DimenUtils.dpToPx(5));
        } else {
            holder.avatar.setVisibility(View.GONE);
            if (isLeftHanded) {
                holder.container.setBackgroundResource(R.drawable.conversation_bubble_left);
            } else {
                holder.container.setBackgroundResource(R.drawable.conversation_bubble);
            }
            setBubbleMargin(holder.bubble, 0);
        }

        // smiliesMap holds a prepared Spanned per message id. On a miss, embedded HTML is rendered
        // with smiley images where the text contains it, and the raw text is shown otherwise. A
        // null result from fromHtml falls back to the empty string.
        if (!smiliesMap.containsKey(message.getMsgId())) {
            String text = message.getMsg();
            StringBuilder txt = new StringBuilder();
            if (DateUtils.extractHtml(text, txt)) {
                Spanned sText = Html.fromHtml(txt.toString(), new HtmlImageGetter(res, false), null);
                AnimationUtils.setSpannedText(txt, sText);
                DimenUtils.setHighlightedText(holder.messageText, sText == null ? StringUtils.getEmpty() : sText, getSearchKey(), TextView.BufferType.SPANNABLE);
            } else {
                DimenUtils.setHighlightedText(holder.messageText, text, getSearchKey(), TextView.BufferType.SPANNABLE);
            }
        } else {
            DimenUtils.setHighlightedText(holder.messageText, smiliesMap.get(message.getMsgId()), getSearchKey(), TextView.BufferType.SPANNABLE);
        }

        if (searchBy == SearchType.CONTACTS) {
            findSearchedContactsInAdapter(holder, message);
        } else if (searchBy == SearchType.DATE) {
            if (DateUtils.isSameDay(Long.parseLong(searchKey), message.getTime())) {
                holder.setAlpha(0.4f);
            } else {
                holder.setAlpha(1);
            }
        } else {
            holder.setAlpha(1);
        }

        Linkify.addLinks(holder.messageText, Linkify.WEB_URLS);
        // The pattern links bare numbers of 9 to 20 digits, with an optional leading plus sign,
        // using the tel scheme. For example, "+123456789" becomes a link to "tel:+123456789". This
        // call comes after the web-URL pass because the mask form of addLinks first removes
        // existing URL spans, and running it second would wipe these phone links.
        Linkify.addLinks(holder.messageText, patern, "tel:");
        // The movement method is installed after the links are added so that taps on them are
        // dispatched. The row view and position let the listener tell which message was tapped.
        holder.messageText.setMovementMethod(LinkMovementFactory.create(holder.rootView, position, mLinkMovementMethodClickListener));

        holder.messageText.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                return SelectedIthemsOnLongClickFunctionality(position, holder.rootView);
            }
        });


        holder.messageText.setLinksClickable(true);

        // When the message has extra data and link previews are enabled, loadLinkInfo lays out the
        // bubble. Otherwise the text is capped at maxBubbleWidth. Without extra data, the preview
        // thumbnail and description are also hidden.
        if (checkString(message.getExtra())) {
            if (RunoEngine.getInstance().getImageLoader().isLinkPreviewEnabled()) {
                loadLinkInfo(message, holder.messageText, holder.dateText, holder.statusIcon, holder.container, holder, position);
            } else {
                holder.messageText.setMaxWidth(maxBubbleWidth);
            }
        } else {
            holder.statusIcon.setVisibility(View.GONE);
            holder.dateText.setVisibility(View.GONE);
            holder.messageText.setMaxWidth(maxBubbleWidth);
        }
    }

    private void updateTextIncomingView(final ZangiMessage message, final TextIncomingHolder holder, final int position) {
        holder.container.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Logger.debug(TAG, "ON_CLICK onLongClick incomingMessageLayout");
                return SelectedIthemsOnLongClickFunctionality(position, holder.rootView);
            }
        });
        holder.container.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Logger.debug(TAG, "ON_CLICK onClick incomingMessageLayout");
                if (isInSelectedMode()) {
                    SelectedIthemsOnClickFunctionality(position, holder.rootView);
                } else {
                    menuDialogForTextMessage(message.getMsg(), mContext, message);
                }
            }
        });

        buildAvatarClickListener(holder.avatar, message);

        if (message.isShowDate()) {
            holder.groupLayout.setVisibility(View.VISIBLE);
            holder.groupText.setText(getConversationGroup(message));
        } else {
            holder.groupLayout.setVisibility(View.GONE);
        }

        // A drawable id of 0 clears the edited marker, which a reused row may still carry.
        int editDrawable = 0;
        if (message.isEdited()) {
            // Editing a message drops its cached Spanned, so the next fill builds it again from
            // the edited text.
            smiliesMap.remove(message.getMsgId());
            editDrawable = R.drawable.edited_incoming;
        }
        holder.statusText.setCompoundDrawablesWithIntrinsicBounds(editDrawable, 0, 0, 0);
    }


    private View buildTextOutgoingView(final ZangiMessage message, TextOutgoingHolder holder, final int position) {
        View convertView;
        if (isLeftHanded) {
            convertView = mInflater.inflate(R.layout.message_row_outgoing_left, null);
        } else {
            convertView = mInflater.inflate(R.layout.message_row_outgoing, null);
        }
        holder.groupText = (TextView) convertView.findViewById(R.id.group_text);
        holder.groupLayout = (LinearLayout) convertView.findViewById(R.id.group_layout);
        holder.bubbleLayout = (LinearLayout) convertView.findViewById(R.id.outgoing_message_layout);
        holder.messageText = (TextView) convertView.findViewById(R.id.outgoing_message);
        holder.statusIcon = (ImageView) convertView.findViewById(R.id.link_thumb);
        holder.dateText2 = (TextView) convertView.findViewById(R.id.link_description);
        holder.bubbleLayout2 = (RelativeLayout) convertView.findViewById(R.id.layout_cloud_outgoing);
        holder.dateText = (TextView) convertView.findViewById(R.id.message_outgoing_date);
        holder.bubbleLayout2.setVisibility(View.VISIBLE);
        holder.messageText.setVisibility(View.VISIBLE);
        return convertView;
    }


    public class GroupHeaderHolder {
        public LinearLayout groupLayout;
        public TextView subtitleText;
        public TextView dateText;
    }

    public class StickerOutgoingHolder extends BaseHolder {
        public TextView nameText;
        public ImageView avatarView;
    }

    public class FileOutgoingHolder extends MediaHolder {
        public TextView nameText;
        public LinearLayout bubbleLayout;
        public ImageView playButton4;
        public ProgressBar progressBar3;
        public TextView sizeText2;
        public TextView dateText;
        public ImageView playButton2;
        public SeekBar seekBar;
        public TextView durationText;
    }

    public class AudioIncomingHolder extends MediaHolder {
        public TextView nameText;
        public LinearLayout bubbleLayout;
        public ImageView playButton3;
        public ImageView avatarView2;
        public ProgressBar progressBar2;
        public ImageView cancelButton2;
        public SeekBar seekBar;
        public TextView dateText;
        public TextView dateText2;
        public TextView durationText;
        public TextView timeText;

        public RelativeLayout bubbleLayout2;

    }

    public class StickerIncomingHolder extends MediaHolder {
        public TextView nameText;
        public ImageView stickerImage;
        public ImageView avatarView4;
        public TextView fileSizeText;
        public ProgressBar progressBar4;
    }

    public class SystemMessageHolder extends BaseHolder {
        public RelativeLayout actionLayout;
        public RelativeLayout bubbleLayout;
        public TextView nameText;
        public TextView timeText;
        public ImageView iconView;
    }

    public class VideoIncomingHolder extends MediaHolder {
        public RelativeLayout messageLayout;
        public RelativeLayout bubbleLayout;
        public ImageView thumbnailView;
        public TextView nameText;
        public TextView descriptionText;
        public TextView dateText;
        public TextView sizeText3;
        public ImageView avatarView5;

        @Override
        public void bindMessage(ZangiMessage message) {
            // Thumbnail messages load their image by the related id from getRel(), all others by
            // their own message id. deletet_file is the placeholder.
            if (message.isThumbnailMessage()) {
                thumbnailLoader.load(message.getRel(), thumbnailView, R.drawable.deletet_file);
            } else {
                thumbnailLoader.load(message.getMsgId(), thumbnailView, R.drawable.deletet_file);
            }
        }
    }

    public class ImageOutgoingHolder extends MediaHolder {
        public ImageView thumbnailView;
        public LinearLayout bubbleLayout;
        public RelativeLayout bubbleLayout2;
        public TextView dateText;
        public TextView captionText;

        @Override
        public void bindMessage(ZangiMessage message) {
            thumbnailLoader.load(message.getMsgId(), thumbnailView, R.drawable.deletet_file);
        }
    }

    public class ImageIncomingHolder extends MediaHolder {
        public ImageView thumbnail;
        public RelativeLayout bubbleLayout;
        public RelativeLayout bubble;
        public TextView nameText;
        public TextView dateText;
        public ImageView avatarView3;
        public TextView durationText;

        @Override
        public void bindMessage(ZangiMessage message) {
            if (message.isThumbnailMessage()) {
                thumbnailLoader.load(message.getRel(), thumbnail, R.drawable.deletet_file);
            } else {
                thumbnailLoader.load(message.getMsgId(), thumbnail, R.drawable.deletet_file);
            }
        }
    }

    public class MediaHolder extends BaseHolder {
        public CircularProgressBar progressBar;
        public ImageView playButton;
        public ImageView avatarView;
        public ImageView cancelButton;
        public TextView sizeText;

        /**
         * This default does nothing. Media holders that show a thumbnail override it to load one.
         */
        public void bindMessage(ZangiMessage message) {
        }
    }

}
