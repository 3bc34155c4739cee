package com.zalrebex.runo.adapter;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.zalrebex.runo.R;
import com.zalrebex.runo.extended.circularprogressbar.CircularProgressBar;
import com.zalrebex.runo.screens.imageloader.ContactAvatarLoader;
import com.zalrebex.runo.services.player.VoicePlayer.Status;
import com.zalrebex.runo.utils.AnimationUtils;
import com.zalrebex.runo.utils.DateUtils;
import com.zalrebex.runo.utils.DimenUtils;
import com.zalrebex.runo.utils.TimeFormatter;
import com.zalrebex.zangi.CoreEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.enums.FileExtensionType;
import com.zalrebex.zangi.core.enums.SearchBy;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.http.FilePaths;
import com.zalrebex.zangi.core.services.transfer.callbacks.TransferCallback;
import com.zalrebex.zangi.core.d.FileTypeUtils;
import com.zalrebex.zangi.core.d.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ConversationAdapter extends BaseAdapter {
	
	private static final String TAG = ConversationAdapter.class.getSimpleName();
	
	/**
	 * Pairs a position with a piece of text.
	 */
	public class IndexedText {

		public int position;
		public String text;

		public IndexedText(int pLocation, String pText) {
			position = pLocation;
			text = pText;
		}
	}

	private List<ZangiMessage> items = new ArrayList<ZangiMessage>();
	private LayoutInflater mInflater;
	private Context mContext;
	private ContactAvatarLoader avatarInitialLoader = null;
	private int maxBubbleWidth = 0;
	private FragmentActivity mActivity;
	private boolean isLeftHanded = false;
	private com.zalrebex.zangi.core.enums.SearchBy searchBy;
	private String searchKey;
	
	public class BaseHolder {
		
		public View rootView;
		
		/**
		 * Id of the message currently bound to this holder. Transfer callbacks compare against it
		 * to ignore updates for messages the holder no longer shows.
		 */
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
		
		void setTransferCallback(TransferCallback callback) {
			transferCallback = callback;
		}
		
		TransferCallback getTransferCallback() {
			return transferCallback;
		}		
		
		/**
		 * Acts on rootView, so rootView must be set before any search dimming is applied.
		 */
		public void setAlpha(float value) {
			rootView.setAlpha(value);
		}
	}

	public class TextIncomingHolder extends BaseHolder {

		public ImageView avatar;

		public TextView timeText;
		public TextView dateText;
		public TextView messageText;
		public RelativeLayout bubble;

		public LinearLayout container;
		public TextView statusText;
		public ImageView statusIcon;
	}

	public class TextOutgoingHolder extends BaseHolder {

		public ImageView statusIcon;
		public TextView dateText;
		public TextView dateText2;
		public TextView messageText;

		public LinearLayout bubbleLayout;
		public RelativeLayout bubbleLayout2;
	}

	public class MediaHolder extends BaseHolder {

		public ImageView playButton;
		public ImageView avatarView;
		public ImageView cancelButton;
		public CircularProgressBar progressBar;
		public TextView sizeText;

		/**
		 * Does nothing by default. Holders that show a thumbnail override it.
		 */
		public void bindMessage(ZangiMessage message) {
			// Do nothing
		}
	}

	public class ImageIncomingHolder extends MediaHolder {

		public ImageView thumbnail;

		public TextView dateText;
		public TextView nameText;
		public TextView durationText;

		public RelativeLayout bubbleLayout;

		public RelativeLayout bubble;
		public ImageView avatarView3;

		@Override
		public void bindMessage(ZangiMessage message) {
			// Thumbnail messages load their picture by getRel(), and all others by their own
			// message id. deletet_file is the fallback drawable.
			if (message.isThumbnailMessage()) {
				thumbnailLoader.load(message.getRel(), thumbnail, R.drawable.deletet_file);
			} else {
				thumbnailLoader.load(message.getMsgId(), thumbnail, R.drawable.deletet_file);
			}
		}
	}

	public class ImageOutgoingHolder extends MediaHolder {

		public ImageView thumbnailView;

		public TextView dateText;
		public TextView captionText;

		public LinearLayout bubbleLayout;

		public RelativeLayout bubbleLayout2;

		@Override
		public void bindMessage(ZangiMessage message) {
			thumbnailLoader.load(message.getMsgId(), thumbnailView, R.drawable.deletet_file);
		}
	}

	public class VideoIncomingHolder extends MediaHolder {

		public ImageView thumbnailView;

		public TextView dateText;
		public TextView nameText;
		public TextView descriptionText;
		public TextView sizeText3;

		public RelativeLayout bubbleLayout;

		public RelativeLayout messageLayout;
		public ImageView avatarView5;

		@Override
		public void bindMessage(ZangiMessage message) {
			if (message.isThumbnailMessage()) {
				thumbnailLoader.load(message.getRel(), thumbnailView, R.drawable.deletet_file);
			} else {
				thumbnailLoader.load(message.getMsgId(), thumbnailView, R.drawable.deletet_file);
			}
		}
	}

	public class SystemMessageHolder extends BaseHolder {

		public ImageView iconView;

		public RelativeLayout bubbleLayout;

		public TextView timeText;
		public TextView nameText;

		public RelativeLayout actionLayout;
	}

	public class EmptyHolder  extends BaseHolder{

	}

	public class StickerIncomingHolder extends MediaHolder {

		public ImageView stickerImage;

		public ImageView avatarView4;

		public ProgressBar progressBar4;

		public TextView nameText;
		public TextView fileSizeText;
	}

	public class StickerOutgoingHolder extends BaseHolder {

		public ImageView avatarView;
		public TextView nameText;
	}

	public class FileOutgoingHolder extends MediaHolder {

		public LinearLayout bubbleLayout;

		public TextView dateText;
		public TextView nameText;
		public TextView sizeText2;
		public TextView durationText;

		public ProgressBar progressBar3;

		public ImageView playButton4;
		public ImageView playButton2;

		public SeekBar seekBar;
	}

	public class AudioIncomingHolder extends MediaHolder {

		public RelativeLayout bubbleLayout2;
		public LinearLayout bubbleLayout;

		public TextView timeText;
		public TextView dateText;
		public TextView dateText2;
		public TextView nameText;
		public TextView durationText;

		public ProgressBar progressBar2;

		public ImageView avatarView2;
		public ImageView cancelButton2;
		public ImageView playButton3;

		public SeekBar seekBar;
	}

	public class ContactHolder extends TextIncomingHolder {
		public View contentView;
	}

	/**
	 * This holder is not a BaseHolder, so it has no message id, transfer callback or alpha.
	 */
	public class GroupHeaderHolder {
		public LinearLayout groupLayout;
		public TextView subtitleText;
		public TextView dateText;
	}
	
	public class VoiceIncomingHolder extends MediaHolder {
		public TextView contactName, durationText, dateText;

		public LinearLayout container ;
		
		public SeekBar seekBar;
		
		public ImageView avatar;
		public ImageView playButton5;

		public RelativeLayout cloudLayout;
		
		public ProgressBar  progressBar5;
	}

	private void fillFileOutgoingView(final ZangiMessage message, final FileOutgoingHolder holder,final int position) {
		if (message.isShowDate()) {
			// The date header is shown only on messages flagged to start a new date.
			holder.groupLayout.setVisibility(View.VISIBLE);
			holder.groupText.setText(getConversationGroup(message));
		} else {
			holder.groupLayout.setVisibility(View.GONE);
		}
		
		DimenUtils.highlightText(holder.durationText, message.getMsg(), getSearchKey(), BufferType.SPANNABLE);

        // The first message of a group gets the tailed bubble and a 5 dp margin, and later ones
        // get the plain bubble and no margin. The left-handed setting picks the mirrored
        // drawables.
        if (message.isFirstInGroup()) {
            if (isLeftHanded) {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_left);
            } else {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_tail);
            }
            setBubbleMargin(holder.bubbleLayout,DimenUtils.dpToPx(5));
        } else {
            if(isLeftHanded) {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_green_left);
            } else {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_green);
            }
            setBubbleMargin(holder.bubbleLayout,0);
        }

		if (searchBy == SearchBy.CONTACTS) {
			findSearchedContactsInAdapter(holder, message);
		} else if (searchBy == SearchBy.DATE) {
			// In date search the key holds milliseconds, and a key that is not a plain long makes
			// parseLong throw NumberFormatException here. Messages from the same day are dimmed to
			// 0.4 alpha, and all others are reset to full alpha.
			long filterTime = Long.parseLong(searchKey);
			
			Long msgTime = message.getTime();
			if (DateUtils.isSameDay(filterTime, msgTime)) {
				holder.setAlpha(0.4f);
			} else {
				holder.setAlpha(1f);
			}
		} else {
			// Alpha is reset even without a search because the holder may still carry the dimmed
			// alpha of an earlier message.
			holder.setAlpha(1f);
		}
		
		// A progress callback is attached only when the message has a transfer id above zero and
		// status -2. In every other case the old callback is dropped and the progress bar hidden,
		// so a reused holder does not keep the state of its previous message.
		if (message.getFileTransferId() > 0 && message.getMsgStatus() == -2) {
			holder.setTransferCallback(new TransferCallback() {
				@Override
				public void onStart(int id) {
				}

				@Override
				public void onProgress(int id, long progress) {
					// Holders are reused for other rows, so the callback acts only while the
					// holder still shows the message it was created for. Otherwise it would change
					// the views of whatever message now uses this holder.
					if (message.getMsgId().equalsIgnoreCase(holder.getMessageId())) {
						if (holder.progressBar3.getVisibility() != View.VISIBLE) {
							holder.progressBar3.setVisibility(View.VISIBLE);
						}
						if (holder.avatarView.getVisibility() != View.GONE) {
							holder.avatarView.setVisibility(View.GONE);
						}
						FileExtensionType type = FileTypeUtils.getFileExtensionType(message.getZangiFileInfo().getFileType());
						AnimationUtils.setFileIcon(holder.playButton4, type);
					}
				}

				@Override
				public void onComplete(int id, String path) {
					if (message.getMsgId().equalsIgnoreCase(holder.getMessageId())) {
						holder.progressBar3.setVisibility(View.GONE);
						holder.avatarView.setVisibility(View.GONE);
						FileExtensionType type = FileTypeUtils.getFileExtensionType(message.getZangiFileInfo().getFileType());
						AnimationUtils.setFileIcon(holder.playButton4, type);
					}
				}

				@Override
				public void onCancel(int id) {
					if (message.getMsgId().equalsIgnoreCase(holder.getMessageId())) {
						holder.progressBar3.setVisibility(View.GONE);
						holder.avatarView.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onPause() {
				}

				@Override
				public void onStateChanged(int id, Object state) {
				}

				@Override
				public void onError(int id) {
				}
			});
			CoreEngine.getInstance().getTransferService().attachCallback(message, holder.getTransferCallback());
		} else {
			holder.setTransferCallback(null);
			holder.progressBar3.setVisibility(View.GONE);
		}		
	}

	private void updateFileOutgoingView(final ZangiMessage message, final FileOutgoingHolder holder,final int position) {
		final FileExtensionType type = FileTypeUtils.getFileExtensionType(message.getZangiFileInfo().getFileType());
		// Only AUDIO files get the seek bar and play button, registered with the record service
		// under the message id. Other types show the text view instead, and tapping it opens the
		// file.
		switch (type) {
		case AUDIO:
			getRecordService().registerSeekBar(message.getMsgId(), holder.seekBar);
			holder.seekBar.setVisibility(View.VISIBLE);
			holder.playButton2.setVisibility(View.VISIBLE);
			holder.durationText.setVisibility(View.GONE);
			break;
		default:
			holder.seekBar.setVisibility(View.GONE);
			holder.playButton2.setVisibility(View.GONE);
			holder.durationText.setVisibility(View.VISIBLE);
		}
		
		holder.sizeText2.setText(FileTypeUtils.formatFileSize(message.getFileSize(), false));
		holder.nameText.setText(AnimationUtils.getFileName(type, message.getZangiFileInfo().getFileType()));

		// One listener serves both views, so a long press on either starts selection of this
		// position.
		OnLongClickListener listener = new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return SelectedIthemsOnLongClickFunctionality(position, holder.rootView);
			}
		};
		holder.bubbleLayout.setOnLongClickListener(listener);
		holder.playButton4.setOnLongClickListener(listener);

		// Taps on the bubble do something only while selection mode is active.
		holder.bubbleLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isInSelectedMode()) {
					SelectedIthemsOnClickFunctionality(position, holder.rootView);
				}
			}
		});

		holder.avatarView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isInSelectedMode()) {
					SelectedIthemsOnClickFunctionality(position, holder.rootView);
				} else {
					uploadFileMessage(message, holder.playButton4, type);
				}
			}
		});

		holder.playButton4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isInSelectedMode()) {
					SelectedIthemsOnClickFunctionality(position, holder.rootView);
				} else {
					FileTypeUtils.openFile(message.getFilePath(), mActivity);
				}
			}
		});
		holder.durationText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isInSelectedMode()) {
					SelectedIthemsOnClickFunctionality(position, holder.rootView);
				} else {
					FileTypeUtils.openFile(message.getFilePath(), mActivity);
				}
			}
		});

		holder.seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				getRecordService().seekTo(message.getFilePath(), message.getMsgId(), seekBar);
			}

			// Dragging the seek bar switches the icon to play. The new position is sent to the
			// record service only when the touch ends.
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				holder.playButton2.setImageResource(R.drawable.vois_msg_play);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});
		holder.playButton2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isInSelectedMode()) {
					SelectedIthemsOnClickFunctionality(position, holder.rootView);
				} else {
					try {
						// The icon is picked from the playback state read before play() is called.
						if (getRecordService().isPlaying()) {
							holder.playButton2.setImageResource(R.drawable.audio_file_msg_pause);
						} else {
							holder.playButton2.setImageResource(R.drawable.vois_msg_play);
						}
						getRecordService().play(message.getFilePath(), message.getMsgId(), holder.seekBar);
					} catch (IOException e) {
						Logger.error(TAG, e.toString());
					}
				}
			}
		});
		holder.dateText.setText(TimeFormatter.format((message.getTime()).longValue(), mContext));

		if (message.getMsgStatus() < 1) {
			// Math.abs makes this true for times up to 500 ms on either side of now, so a
			// timestamp slightly ahead of the clock also counts as just sent. Such a message shows
			// the empty status icon and is checked again after 500 ms. Older messages below status
			// 1 show the trying icon.
			if (Math.abs(System.currentTimeMillis() - (message.getTime().longValue())) < 500) {
				holder.dateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_empty, 0);
				// Re-check shortly so a freshly sent message gets its status updated
				ZangiApplication.getMainHandler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						// The re-check reads the message again from items at the same position. It
						// redraws only if that position is still visible and its status is still
						// below 1, and stops once the adapter has no context.
						if (mContext == null) {
							return;
						}
						if (isItemVisible(position) && ((ZangiMessage)items.get(position)).getMsgStatus() < 1) {
							updateFileOutgoingView(items.get(position), holder, position);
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

		// Applied after the sent and delivered icons, so the seen icon wins whenever the message
		// is marked seen.
		if (message.isSeen()) {
			holder.dateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_seen, 0);
		}

		// The enabled state comes from the record service being READY. The icon is set after that,
		// and it is pause only when this message is the one in play.
		setVoiceButtonState(holder.playButton2, getRecordService().getState().equals(Status.READY));

		if (getRecordService().getCurrentMessageId().equals(message.getMsgId()) && getRecordService().getPlayState().equals(Status.IN_PLAY)) {
			holder.playButton2.setImageResource(R.drawable.audio_file_msg_pause);
		} else {
			holder.playButton2.setImageResource(R.drawable.vois_msg_play);
		}
		AnimationUtils.setFileIcon(holder.playButton4, type);

		DimenUtils.highlightText(holder.durationText, message.getMsg(), getSearchKey(), BufferType.SPANNABLE);
		// Status -5 shows the avatar view. Outside selection mode, tapping it calls
		// uploadFileMessage.
		if (message.getMsgStatus() == -5) {
			holder.avatarView.setVisibility(View.VISIBLE);
		} else {
			holder.avatarView.setVisibility(View.GONE);
		}
	}

	private View buildVoiceIncomingView(ZangiMessage message, VoiceIncomingHolder holder,int position) {
		View view;
		if (isLeftHanded) {
			view = mInflater.inflate(R.layout.message_row_voice_incoming_left,null);
		} else {
			view = mInflater.inflate(R.layout.message_row_voice_incoming,null);
		}
		holder.groupText = (TextView) view.findViewById(R.id.group_text);
		holder.groupLayout = (LinearLayout) view.findViewById(R.id.group_layout);

		holder.container = (LinearLayout) view.findViewById(R.id.incoming_message_layout);
		holder.avatar = (ImageView)view.findViewById(R.id.contact_avatar);
		holder.contactName = (TextView) view.findViewById(R.id.contact_name);
		holder.playButton5 = (ImageView) view.findViewById(R.id.voice_play_button);
		holder.durationText = (TextView) view.findViewById(R.id.incoming_voice_duration);
		holder.seekBar = (SeekBar) view.findViewById(R.id.player_seek_bar);
		holder.avatarView = (ImageView) view.findViewById(R.id.reload_button_incomming);
		holder.dateText = (TextView) view.findViewById(R.id.message_incoming_date);
		holder.cloudLayout = (RelativeLayout) view.findViewById(R.id.layout_cloud_incoming);
		// The cloud layout and duration text are always made visible when the row is built.
		holder.cloudLayout.setVisibility(View.VISIBLE);
		holder.durationText.setVisibility(View.VISIBLE);
		// Every voice bubble is fixed to maxBubbleWidth, which starts at 0.
		holder.container.getLayoutParams().width = maxBubbleWidth;
		holder.progressBar5 = (ProgressBar) view.findViewById(R.id.file_progress_bar);

		return view;
	}

	private void fillVoiceIncomingView(final ZangiMessage message,final VoiceIncomingHolder holder, int position) {
		holder.dateText.setText(TimeFormatter.format((message.getTime()).longValue(), mContext));
		setGroupChatContactName(holder.contactName,holder.dateText,message);
		// Only the first message of a group shows the sender avatar and the tailed grey bubble.
		if (message.isFirstInGroup()) {
			holder.avatar.setVisibility(View.VISIBLE);
			avatarInitialLoader.load(message.getFrom(), holder.avatar, R.drawable.chat_default_avatar);
			if (isLeftHanded) {
				holder.container.setBackgroundResource(R.drawable.conversation_bubble_tail_grey_left);
			} else {
				holder.container.setBackgroundResource(R.drawable.conversation_bubble_tail_grey);
			}
			setBubbleMargin(holder.cloudLayout,DimenUtils.dpToPx(5));
		} else {
			holder.avatar.setVisibility(View.GONE);
			if (isLeftHanded) {
				holder.container.setBackgroundResource(R.drawable.conversation_bubble_left);
			} else {
				holder.container.setBackgroundResource(R.drawable.conversation_bubble);
			}
			setBubbleMargin(holder.cloudLayout,0);
		}
		
		if (message.isShowDate()) {
			holder.groupLayout.setVisibility(View.VISIBLE);
			holder.groupText.setText(getConversationGroup(message));
		} else {
			holder.groupLayout.setVisibility(View.GONE);
		}
		
		if (searchBy == SearchBy.CONTACTS) {
			findSearchedContactsInAdapter(holder, message);
		} else if (searchBy == SearchBy.DATE) {
			long filterTime = Long.parseLong(searchKey);
			
			Long msgTime = message.getTime();
			if (DateUtils.isSameDay(filterTime, msgTime)) {
				holder.setAlpha(0.4f);
			} else {
				holder.setAlpha(1f);
			}
		} else {
			holder.setAlpha(1f);
		}
		
		AnimationUtils.setMessageText(message.getMsg(), holder.durationText);
		
		// Same rule as for outgoing files, but here the callback is attached only for status -3.
		if (message.getFileTransferId() > 0 && message.getMsgStatus() == -3) {
			holder.setTransferCallback(new TransferCallback() {
				@Override
				public void onStart(int id) {
				}

				@Override
				public void onProgress(int id, long progress) {
					// Compared against the holder's current message id because the holder may have
					// been rebound to another message while the transfer runs.
					if (message.getMsgId().equalsIgnoreCase(holder.getMessageId())) {
						if (holder.progressBar5.getVisibility() != View.VISIBLE) {
							holder.progressBar5.setVisibility(View.VISIBLE);
						}
						
						setVoiceButtonState(holder.playButton5, false);
					}
				}

				@Override
				public void onComplete(int id, String path) {
					if (message.getMsgId().equalsIgnoreCase(holder.getMessageId())) {
						holder.progressBar5.setVisibility(View.GONE);
						setVoiceButtonState(holder.playButton5, true);
					}
				}

				@Override
				public void onCancel(int id) {
				}

				@Override
				public void onPause() {
				}

				@Override
				public void onStateChanged(int id, Object state) {
				}

				@Override
				public void onError(int id) {
				}
			});
			CoreEngine.getInstance().getTransferService().attachCallback(message, holder.getTransferCallback());
		} else {
			holder.setTransferCallback(null);
			holder.progressBar5.setVisibility(View.GONE);
		}		
	}

	private void updateVoiceIncomingView(final ZangiMessage message, final VoiceIncomingHolder holder,final int position) {
		holder.container.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if (isInSelectedMode()) {
					SelectedIthemsOnClickFunctionality(position, holder.rootView);
				}
			}
		});

		OnLongClickListener listener = new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return SelectedIthemsOnLongClickFunctionality(position, holder.rootView);
			}
		};
		
		getRecordService().registerSeekBar(message.getMsgId(), holder.seekBar);
		holder.container.setOnLongClickListener(listener);
		holder.playButton5.setOnLongClickListener(listener);
		holder.seekBar.setOnLongClickListener(listener);
		holder.seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				getRecordService().seekTo(message.getFilePath(), message.getMsgId(), seekBar);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				holder.playButton5.setImageResource(R.drawable.vois_msg_play);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});

		holder.playButton5.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isInSelectedMode()) {
					SelectedIthemsOnClickFunctionality(position, holder.rootView);
				} else {
					try {
						// The voice file path is built from the message id rather than taken from
						// getFilePath(). For id "abc" it is BASE_DIR + "abc.m4a".
						File fileCheck = new File(FilePaths.BASE_DIR + message.getMsgId() + ".m4a");
						if (getRecordService().isPlaying()) {
							holder.playButton5.setImageResource(R.drawable.audio_file_msg_pause);
						} else {
							holder.playButton5.setImageResource(R.drawable.vois_msg_play);
						}
						getRecordService().play(fileCheck.getAbsolutePath(), message.getMsgId(), holder.seekBar);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		});

		holder.avatarView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				downloadVoiceMessage(message, holder.playButton5);
			}
		});
		
		buildAvatarClickListener(holder.avatar, message);

		// Status -5 or lower shows the reload button and disables playback. Tapping the reload
		// button starts downloadVoiceMessage.
		if (message.getMsgStatus() <= -5) {
			holder.avatarView.setVisibility(View.VISIBLE);
			setVoiceButtonState(holder.playButton5, false);
		} else {
			holder.avatarView.setVisibility(View.GONE);
		}

		// Status -1 keeps playback disabled. Otherwise the pause icon and the live position text
		// appear only when the record service is playing this very message. Every other row shows
		// the play icon and the message text as its duration.
		if (message.getMsgStatus() == -1) {
			setVoiceButtonState(holder.playButton5, false);
		} else {
			if (getRecordService().getCurrentMessageId().equals(message.getMsgId()) && getRecordService().getPlayState().equals(Status.IN_PLAY)) {
				holder.playButton5.setImageResource(R.drawable.audio_file_msg_pause);
				holder.durationText.setText(getRecordService().getPositionText());
			} else {
				holder.playButton5.setImageResource(R.drawable.vois_msg_play);
				AnimationUtils.setMessageText(message.getMsg(), holder.durationText);
			}
		}
	}
}
