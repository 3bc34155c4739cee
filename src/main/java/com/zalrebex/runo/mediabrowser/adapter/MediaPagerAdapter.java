/*
 * Builds one full-screen page per message for ApplicationGalleryBrowser, using an image or video
 * layout depending on message type. The message list is shared with the activity. Each page's
 * views are wrapped in a MediaHolder subtype and stored by message id; onTransferCreated later
 * looks up this map to attach transfer progress to the visible page. Transfer callbacks move a
 * progress ring through showPreparing, updateProgress and finishProgress, or switch the page to a
 * failed state through showFailed. The info bar retries download or upload, and the cancel button
 * aborts the transfer. getItemPosition returns POSITION_NONE, so notifyDataSetChanged rebuilds
 * every page.
 */
package com.zalrebex.runo.mediabrowser.adapter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.zalrebex.runo.R;
import com.zalrebex.runo.RunoEngine;
import com.zalrebex.runo.callbacks.LoadFailedCallback;
import com.zalrebex.runo.extended.circularprogressbar.CircularProgressBar;
import com.zalrebex.runo.extended.circularprogressbar.CircularProgressListener;
import com.zalrebex.runo.mediabrowser.ApplicationGalleryBrowser;
import com.zalrebex.runo.screens.images.LinkImageLoader;
import com.zalrebex.runo.screens.sms.TouchImageView;
import com.zalrebex.zangi.CoreEngine;
import com.zalrebex.zangi.core.services.transfer.callback.TransferCallback;
import com.zalrebex.zangi.core.d.Logger;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaPagerAdapter extends PagerAdapter {

	private ApplicationGalleryBrowser activity;
	private List<ZangiMessage> messages;
	/**
	 * Keyed by message id and filled in instantiateItem; destroyItem leaves entries in place, so
	 * rebuilding a page replaces the entry for its id.
	 */
	private Map<String, MediaHolder> holders = new HashMap<String, MediaHolder>();
	private LayoutInflater inflater;
	private ViewPager viewPager;
	/**
	 * One controller shared by all video pages, replaced each time a video page is built; a play
	 * button attaches whichever instance is current when tapped.
	 */
	private MediaController mediaController;
	private LinkImageLoader imageLoader;

	public MediaPagerAdapter(ApplicationGalleryBrowser activity, List<ZangiMessage> messages, ViewPager viewPager) {
		this.activity = activity;
		this.messages = messages;
		this.viewPager = viewPager;
		inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

    /**
     * Hides the shared controller if it is showing.
     */
    public void hideMediaController(int position) {
        if (mediaController != null) {
            if (mediaController.isShowing()) {
                mediaController.hide();
            }
        }
    }

    /**
     * List.get throws IndexOutOfBoundsException for a position outside the list.
     */
    public ZangiMessage getMessage(int position) {
        return messages.get(position);
    }

    public void selectPage(int position) {
        updateActionBarTitle(getMessage(position), position);
		hideMediaController(viewPager.getCurrentItem());
	}

	@Override
	public int getCount() {
		return this.messages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as the key, so identity is the test; each
		// page layout's root must be a RelativeLayout for the cast.
		return view == ((RelativeLayout) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View pageView = null;
		final ZangiMessage message = messages.get(position);
		switch (message.getMsgType()) {
		case THUMB_IMAGE:
		case IMAGE:
			pageView = inflater.inflate(R.layout.layout_fullscreen_image, container, false);
			final ImageHolder holder = new ImageHolder(pageView, message.getMsgId());
			// Starts with the not-found view hidden; the load-failure callback shows it again.
			if (holder.notFoundView.getVisibility() != View.GONE) {
				holder.notFoundView.setVisibility(View.GONE);
			}
			imageLoader.loadImage(message, holder.image,
					R.drawable.deletet_file, new LoadFailedCallback() {
				
				@Override
				public void onFailed(Object view) {
					holder.notFoundView.setVisibility(View.VISIBLE);
				}
			});
			// Status -6 shows the retry prompt and -5 the direction-specific failed prompt.
			// Otherwise the info bar is hidden, and a progress callback is bound only while a
			// positive transfer id exists and the message is still sending.
			if (message.getMsgStatus() == -6) {
				holder.showDownloadRetry();
			} else if (message.getMsgStatus() == -5) {
				holder.showFailedState(message.isIncoming());
			} else {
				if (message.getFileTransferId() > 0 && message.isInSendingProcess()) {
					CoreEngine.getInstance().getMessagingService().bindTransferCallback(message, createTransferListener(message, holder, this));
				}
				holder.setInfoVisible(false);
			}
			holder.bindOpenAction(message);
			holder.bindCancelAction(message);
			// Later lookups by onTransferCreated depend on this entry and on the view tag set
			// next.
			holders.put(message.getMsgId(), holder);
			// onTransferCreated uses findViewWithTag on this id to check that the page is
			// attached.
			pageView.setTag(message.getMsgId());
			break;
		case THUMB_VIDEO:
		case VIDEO:
			pageView = inflater.inflate(R.layout.layout_fullscreen_video, container, false);
			final VideoHolder videoHolder = new VideoHolder(pageView, message.getMsgId());

            // Overwrites the shared controller for every video page built, including off-screen
            // neighbours.
            mediaController = new MediaController(activity);
            videoHolder.setBackgroundImage(message.getThumbPath());
			// A freshly inflated VideoView is not playing, so the play button starts visible.
			if (!videoHolder.videoView.isPlaying()) {
				videoHolder.playButton.setVisibility(View.VISIBLE);
			}

			if (message.getMsgStatus() == -6) {
				videoHolder.showDownloadRetry();
			} else if (message.getMsgStatus() == -5) {
				videoHolder.showFailedState(message.isIncoming());
            } else if (message.isThumbnailMessage() || message.getMsgStatus() < 0) {
                if (message.getFileTransferId() > 0 && message.isInSendingProcess()) {
                    CoreEngine.getInstance().getMessagingService().bindTransferCallback(message, createTransferListener(message, videoHolder, this));
                }
                videoHolder.setInfoVisible(false);
            } else {
                videoHolder.setInfoVisible(false);
                videoHolder.videoView.setVideoPath(message.getFilePath());
                videoHolder.bindPlayClick(message);
                videoHolder.bindCompletion(message);
            }

            videoHolder.bindOpenAction(message);
			videoHolder.bindCancelAction(message);
			holders.put(message.getMsgId(), videoHolder);
			pageView.setTag(message.getMsgId());
			break;
		}

		// Has an effect only when this position is the pager's current item.
		updateActionBarTitle(message, position);

		if (pageView != null) {
			((ViewPager) container).addView(pageView);
		}
		return pageView;
	}

	@Override
	public int getItemPosition(Object object) {
		// Forces the pager to destroy and recreate every page on notifyDataSetChanged; the
		// activity's update receiver relies on this to show swapped messages.
		return POSITION_NONE;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((RelativeLayout) object);
	}

	public void setImageLoader(LinkImageLoader imageLoader) {
		this.imageLoader = imageLoader;
	}

	/**
	 * Each event is acted on only when the captured message's id equals the holder's id, ignoring
	 * case. The error, aborted, created and low-memory events only log or do nothing.
	 */
	private static TransferCallback createTransferListener(final ZangiMessage message, final MediaHolder holder, final MediaPagerAdapter adapter) {
		return new TransferCallback() {
			@Override
			public void onTransferError(int fileUniqueId, Object data) {
			}

			@Override
			public void onTransferAborted() {
			}

			@Override
			public void onTransferFailed(int fileUniqueId) {
				if (message.getMsgId().equalsIgnoreCase(holder.getMsgId())) {
					Logger.debug("NEW_ANIM", "failedMedia TR");
					showFailed(message, holder);
				}
			}

			@Override
			public void onTransferComplete(int fileUniqueId, String state) {
				if (message.getMsgId().equalsIgnoreCase(holder.getMsgId())) {
					Logger.debug("NEW_ANIM", "finishMediaProgress TR");
					finishProgress(message, holder, adapter);
				}
			}

			@Override
			public void onTransferProgress(int fileUniqueId, long progress) {
				if (message.getMsgId().equalsIgnoreCase(holder.getMsgId())) {
					Logger.debug("NEW_ANIM", "setMediaProgress TR");
					updateProgress(message, holder, progress);
				}
			}

			@Override
			public void onTransferCreated(int fileUniqueId) {
				Logger.debug("NEW_ANIM", "prepareMediaAnimation TR");
			}

			@Override
			public void onLowMemory(int fileUniqueId) {
			}
		};
	}

    /**
     * Puts the page into the in-transfer look: ring and cancel shown, info bar hidden, video play
     * button hidden, ring started at 5.
     */
    private static void showPreparing(Context context, ZangiMessage message, MediaHolder holder) {
		if (holder.progressBar.getVisibility() != View.VISIBLE) {
			holder.progressBar.setVisibility(View.VISIBLE);
		}
		if (holder.infoLayout.getVisibility() != View.GONE) {
			holder.infoLayout.setVisibility(View.GONE);
		}

		if (holder.cancelButton.getVisibility() != View.VISIBLE) {
			holder.cancelButton.setVisibility(View.VISIBLE);
		}

		if (message.isVideoMessage()) {
			if (((VideoHolder) holder).playButton.getVisibility() != View.GONE) {
				((VideoHolder) holder).playButton.setVisibility(View.GONE);
			}
		}
		holder.progressBar.setProgress(5);
	}


	private static void updateProgress(ZangiMessage message, MediaHolder holder, long progress) {
		if (holder.progressBar.getVisibility() != View.VISIBLE) {
			holder.progressBar.setVisibility(View.VISIBLE);
		}
		if (holder.cancelButton.getVisibility() != View.VISIBLE) {
			holder.cancelButton.setVisibility(View.VISIBLE);
		}

		if (message.isVideoMessage()) {
			if (((VideoHolder) holder).playButton.getVisibility() != View.GONE) {
				((VideoHolder) holder).playButton.setVisibility(View.GONE);
			}
		}
		// Progress is floored at 5 so the ring stays visible: 2 becomes 5, while 40 stays 40.
		if (progress > 5) {
			holder.progressBar.setProgress(progress);
		} else {
			holder.progressBar.setProgress(5);
		}
	}

	private static void finishProgress(final ZangiMessage message, final MediaHolder holder, final MediaPagerAdapter adapter) {
		// The listener-count check keeps repeated completion events from stacking listeners. The
		// bar is set to 100, and on its next progress update the listener removes itself, hides
		// ring and cancel, and shows play for videos.
		if (holder.progressBar.getListeners().size() == 0) {
			holder.progressBar.setProgress(100);
			holder.progressBar.addListener(new CircularProgressListener() {
				@Override
				public void onProgressUpdate(float progress) {
					super.onProgressUpdate(progress);
					holder.progressBar.removeListener(this);
					holder.progressBar.setVisibility(View.GONE);
					holder.cancelButton.setVisibility(View.GONE);
					if (message.isVideoMessage()) {
						((VideoHolder) holder).playButton.setVisibility(View.VISIBLE);
					}
				}
			});
		}
	}

	/**
	 * Ends the transfer look and shows the failed prompt; the info bar text depends on whether the
	 * message is incoming or outgoing.
	 */
	private static void showFailed(ZangiMessage message, MediaHolder holder) {
		holder.progressBar.setVisibility(View.GONE);
		holder.progressBar.stopAnimation();
		holder.cancelButton.setVisibility(View.GONE);
		if (message.isVideoMessage()) {
			((VideoHolder) holder).playButton.setVisibility(View.GONE);
		}
		holder.showFailedState(message.isIncoming());
	}

	/**
	 * Acts only when the current page shows msgId and its view is attached. It stores a new
	 * listener on the holder, records trId on the message, shows the preparing state, then binds
	 * the callback.
	 */
	public void onTransferCreated(String msgId, String relId, int trId) {
		final ZangiMessage message = getMessage(viewPager.getCurrentItem());
		if (message != null && message.getMsgId().equals(msgId) && viewPager.findViewWithTag(msgId) != null) {
			MediaHolder holder = holders.get(msgId);
			holder.transferListener = createTransferListener(message, holder, this);
			message.setFileTransferId(trId);
			showPreparing(activity, message, holder);
			CoreEngine.getInstance().getMessagingService().bindTransferCallback(message, holder.transferListener);
		}
	}

    /**
     * Incoming thumbnails always get the preview title. Full images and videos get it only when
     * incoming with a negative status; all other cases get an empty title.
     */
    private void updateActionBarTitle(ZangiMessage message, int position) {
        if (viewPager.getCurrentItem() == position) {
            switch (message.getMsgType()) {
                case THUMB_IMAGE:
                    if (message != null && message.isIncoming()) {
                        activity.getSupportActionBar().setTitle(R.string.photo_prev);
                    } else {
                        activity.getSupportActionBar().setTitle("");
                    }
                    break;
                case IMAGE:
                    if (message != null && message.isIncoming() && message.getMsgStatus() < 0) {
                        activity.getSupportActionBar().setTitle(R.string.photo_prev);
                    } else {
                        activity.getSupportActionBar().setTitle("");
                    }
                    break;
                case THUMB_VIDEO:
                    if (message != null && message.isIncoming()) {
                        activity.getSupportActionBar().setTitle(R.string.video_prev);
                    } else {
                        activity.getSupportActionBar().setTitle("");
                    }
                    break;
                case VIDEO:
                    if (message != null && message.isIncoming() && message.getMsgStatus() < 0) {
                        activity.getSupportActionBar().setTitle(R.string.video_prev);
                    } else {
                        activity.getSupportActionBar().setTitle("");
                    }
                    break;
                default:
                    activity.getSupportActionBar().setTitle("");
                    break;
            }
        }
    }

	/**
	 * Views common to both page layouts, plus the message id fixed at construction that the
	 * transfer callbacks compare against.
	 */
	public class MediaHolder {
		LinearLayout infoLayout;
		public TransferCallback transferListener;
		ImageView infoIcon;
		TextView infoText;
		ImageView cancelButton;
		CircularProgressBar progressBar;
		String msgId = "";

		public MediaHolder(View view, String msgId) {
			infoLayout = (LinearLayout) view.findViewById(R.id.media_info_layout);
			infoIcon = (ImageView) view.findViewById(R.id.media_info_icon);
			infoText = (TextView) view.findViewById(R.id.media_info_text);
			cancelButton = (ImageView) view.findViewById(R.id.media_cancel_button);
			progressBar = (CircularProgressBar) view.findViewById(R.id.media_progress_bar);
			this.msgId = msgId;
		}

		public String getMsgId() {
			return this.msgId;
		}

		/**
		 * Changes visibility only when it differs from the requested state.
		 */
		public void setInfoVisible(boolean isVisible) {
			if (isVisible) {
				if (infoLayout.getVisibility() != View.VISIBLE) {
					infoLayout.setVisibility(View.VISIBLE);
				}
			} else {
				if (infoLayout.getVisibility() != View.GONE) {
					infoLayout.setVisibility(View.GONE);
				}
			}
		}

		public void showDownloadRetry() {
			infoIcon.setImageResource(R.drawable.download_full_media_button);
			infoText.setText(R.string.down_lowdata_retry);
			setInfoVisible(true);
		}

		public void showFailedState(boolean isIncoming) {
			if (isIncoming) {
				infoIcon.setImageResource(R.drawable.download_full_media_button);
				infoText.setText(R.string.down_failed_retry);
			} else {
				infoIcon.setImageResource(R.drawable.upload_full_media_button);
				infoText.setText(R.string.upl_failed_retry);
			}
			setInfoVisible(true);
		}

		/**
		 * Tapping the info bar downloads an incoming message's file or re-uploads an outgoing one.
		 */
		public void bindOpenAction(final ZangiMessage message) {
			infoLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (message.isIncoming()) {
						RunoEngine.getInstance().getMessagingService().downloadFile(message);
					} else {
						RunoEngine.getInstance().getMessagingService().uploadMessageFile(message);
					}
				}
			});
		}

		/**
		 * Only when cancelling succeeds, status -5 is saved, which instantiateItem later renders
		 * as failed, and the failed look is applied at once.
		 */
		public void bindCancelAction(final ZangiMessage message) {
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (RunoEngine.getInstance().getMessagingService().cancelFileTransfer(message.getMsgId())) {
						message.setStatus(-5);
						RunoEngine.getInstance().getConversationManager().updateMessage(message);
						showFailed(message, MediaHolder.this);
					}
				}
			});
		}
	}


	/**
	 * Adds the zoomable image and the not-found overlay; its overrides only delegate to
	 * MediaHolder.
	 */
	public class ImageHolder extends MediaHolder {

		TouchImageView image;
		View notFoundView;

		public ImageHolder(View view, String msgId) {
			super(view, msgId);
			image = (TouchImageView) view.findViewById(R.id.imgDisplay);
			notFoundView = view.findViewById(R.id.img_not_found);
		}

		@Override
		public void showFailedState(boolean isIncoming) {
			super.showFailedState(isIncoming);
		}

		@Override
		public void showDownloadRetry() {
			super.showDownloadRetry();
		}

	}

	/**
	 * Adds the video surface and play button; the play button is hidden whenever the retry or
	 * failed prompt is shown.
	 */
	public class VideoHolder extends MediaHolder {

		VideoView videoView;
		Button playButton;

		public VideoHolder(View view, String msgId) {
			super(view, msgId);
			videoView = (VideoView) view.findViewById(R.id.video_view_id);
			playButton = (Button) view.findViewById(R.id.play_button_video_view);
		}

		@Override
		public void showFailedState(boolean isIncoming) {
			playButton.setVisibility(View.GONE);
			super.showFailedState(isIncoming);
		}

		@Override
		public void showDownloadRetry() {
			playButton.setVisibility(View.GONE);
			super.showDownloadRetry();
		}

		/**
		 * A non-null path becomes a BitmapDrawable background and null clears it. API 16 and above
		 * uses setBackground; older versions use setBackgroundDrawable.
		 */
		public void setBackgroundImage(String imagePath) {
			if (imagePath != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    videoView.setBackground(new BitmapDrawable(imagePath));
                } else {
                    videoView.setBackgroundDrawable(new BitmapDrawable(imagePath));
                }
			} else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    videoView.setBackground(null);
                } else {
                    videoView.setBackgroundDrawable(null);
                }
			}
		}

		/**
		 * When playback ends, restores the thumbnail, detaches the controller and shows the play
		 * button again.
		 */
		public void bindCompletion(final ZangiMessage message) {
			videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					setBackgroundImage(message.getThumbPath());
					videoView.setMediaController(null);
					playButton.setVisibility(View.VISIBLE);
				}
			});
		}

		/**
		 * On tap, clears the thumbnail background, attaches the shared controller current at that
		 * moment, hides the button and starts playback.
		 */
		public void bindPlayClick(final ZangiMessage message) {
			playButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setBackgroundImage(null);
					videoView.setMediaController(mediaController);
					playButton.setVisibility(View.GONE);
					videoView.start();
				}
			});
		}
	}
}
