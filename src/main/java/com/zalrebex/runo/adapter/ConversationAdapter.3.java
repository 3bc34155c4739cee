package com.zalrebex.runo.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.Html;
import android.text.Spanned;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalrebex.runo.R;
import com.zalrebex.runo.RunoEngine;
import com.zalrebex.runo.actions.ContactOption;
import com.zalrebex.runo.fragments.ListFragment;
import com.zalrebex.runo.screens.contacts.InviteFriendsScreen;
import com.zalrebex.runo.screens.loaders.ContactAvatarLoader;
import com.zalrebex.runo.screens.sms.ConversationFragment;
import com.zalrebex.runo.text.HtmlImageGetter;
import com.zalrebex.runo.utils.AnimationUtils;
import com.zalrebex.runo.utils.DateUtils;
import com.zalrebex.runo.utils.DimenUtils;
import com.zalrebex.runo.utils.LinkMovementFactory;
import com.zalrebex.runo.utils.MessageContentRenderer;
import com.zalrebex.runo.utils.TimeFormatter;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.info.SystemMessageInfo;
import com.zalrebex.zangi.core.services.file.transfer.TransferCallback;
import com.zalrebex.zangi.core.d.AppConfig;
import com.zalrebex.zangi.core.d.Logger;
import com.zalrebex.zangi.core.d.StringUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class ConversationAdapter extends BaseAdapter {
	
	private static final String TAG = ConversationAdapter.class.getSimpleName();

	private Context mContext;
	private ConversationFragment mScreenChat;

	private ListFragment listFragment;

	
	// Menu
	private ConversationMenu mMenu4Chat;

	private LayoutInflater mInflater;
	private Map<String, Spanned> smiliesMap;

	private TextView mInfoMessageViewGroup;

	/**
	 * Emptied once the unread info view is hidden in getView.
	 */
	private List<ZangiMessage> unreaditems = new ArrayList<ZangiMessage>();
	ZangiMessage unreedmessage = null;

	private ContactAvatarLoader avatarInitialLoader = null;
	private int maxBubbleWidth = 0;
	private Resources res;
	private boolean isLeftHanded = false;

	/**
	 * Background colour for selected rows. It is also applied on long press and tap so the change
	 * shows before the next bind.
	 */
	private int black_20_percent_opacity;

	/**
	 * Matches a run of 9 to 20 digits, with or without a leading '+', which becomes a tel: link.
	 * Shorter digit runs stay plain text.
	 */
	Pattern patern = Pattern
			.compile("((\\+[0-9]{9,20}))|(([0-9]{9,20}))");

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The view type is offset by 100 to pick a builder. For example, type 2 becomes 102 and
		// gets the incoming image layout, as does type 27 (127). Each getView* method casts
		// convertView's tag to its own holder class, so a view type must always reach the same
		// builder.
		int id = getItemViewType(position) + 100; // magic number for switch
		final ZangiMessage item = getItem(position);
		
		// When the row of the first unread message is bound, the unread info view is hidden and
		// the unread list is emptied. This happens only if that view is showing and the list
		// header is not locked.
		if (unreedmessage != null && item.getMsgId().equals(unreedmessage.getMsgId())) {
			if (mInfoMessageViewGroup.getVisibility() == View.VISIBLE
					&& listFragment.isHeaderLocked() == false) {
				mInfoMessageViewGroup.setVisibility(View.GONE);
				unreaditems.clear();
			}
		}

		View view = null;
		boolean isClicable = true;

		switch (id) {
		case 100:
			view = getViewTextIncoming(position, convertView, item);
			break;
		case 101:
			view = getViewTextOutgoing(position, convertView, item);
			break;
		case 102:
		case 127:
			view = getViewImageIncoming(position, convertView, item);
			break;
		case 103:
		case 128:
			view = getViewImageOutgoing(position, convertView, item);
			break;
		case 104:
		case 129:
			view = getViewVideoIncoming(position, convertView, item);
			break;
		case 105:
		case 130:
			view = getViewVideoOutgoing(position, convertView, item);
			break;
		case 106:
			view = getViewLocationIncoming(position, convertView, item);
			break;
		case 107:
			view = getViewLocationOutgoing(position, convertView, item);
			break;
		case 108:
			view = getViewVoiceIncoming(position, convertView, item);
			break;
		case 109:
			view = getViewVoiceOutgoing(position, convertView, item);
			break;
		case 110:
			view = getViewStickerIncoming(position, convertView, item);
			break;
		case 111:
			view = getViewStickerOutgoing(position, convertView, item);
			break;
		case 112:
			view = getViewFileIncoming(position, convertView, item);
			break;
		case 113:
			view = getViewFileOutgoing(position, convertView, item);
			break;
		case 116:
		case 117:
		case 118:
		case 119:
		case 120:
		case 121:
		case 122:
		case 123:
		case 124:
		case 125:
			view = getViewGroupInfo(position, convertView, item);
			isClicable = false;
			break;
		case 126:
			view = getViewUnreadInfo(position, convertView, item);
			isClicable = false;
			break;
		case 131:
			view = getViewSystemInvite(position, convertView, item);
			isClicable = false;
			break;
		case 132:
		case 133:
			view = getViewDeletedMessageInfo(position, convertView, item);
			isClicable = false;
			break;
		// Ids with no case here, such as 114 and 115, fall back to a text row chosen by message
		// direction.
		default:
			if (item.isIncoming()) {
				view = getViewTextIncoming(position, convertView, item);
			} else {
				view = getViewTextOutgoing(position, convertView, item);
			}
		}

		// Info rows (group info, unread, system invite, deleted) get no click or long-click
		// handlers, so they cannot enter or change a selection.
		if (isClicable) {
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					SelectedIthemsOnClickFunctionality(position, v);
					mScreenChat.closeKeyboardIfOpen();
				}
			});

			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					boolean res = SelectedIthemsOnLongClickFunctionality(position, v);
					return res;
				}
			});
		}
		
		// The background is set on every bind, not only on selection changes, because a recycled
		// row keeps the colour of the message it showed before. Selected messages get the dimmed
		// colour and all others get 0, which is transparent.
		if ((mMenu4Chat != null) && (mMenu4Chat.getSelectedMessages().contains(item))) {
			view.setBackgroundColor(
					black_20_percent_opacity);
		} else {
			view.setBackgroundColor(0);
		}
		
		return view;
	}

	private View getViewSystemInvite(int position, View convertView, ZangiMessage item) {
		ContactHolder holder = null;

		if (convertView == null) {
			holder = new ContactHolder();
			convertView = buildViewSystemInvite(item, holder, position);
			convertView.setTag(holder);
		} else {
			holder = (ContactHolder) convertView.getTag();
		}
		// rootView must be assigned before fillViewSystemInvite, which passes it to
		// LinkMovementFactory.create. A recycled view still carries the holder of its previous
		// binding.
		holder.rootView = convertView;
		fillViewSystemInvite(item, holder, position);
		updateViewSystemInvite(item, holder, position);

		return convertView;
	}

	private View buildViewSystemInvite(ZangiMessage item, ContactHolder holder, int position) {
		LayoutInflater vi = this.mInflater;
		View view;

		if (this.isLeftHanded) {
			// Inflated without a parent. The left-handed flag chooses the mirrored layout.
			view = vi.inflate(R.layout.message_row_system_left, null);
		} else {
			view = vi.inflate(R.layout.message_row_system, null);
		}

		holder.groupText = (TextView) view.findViewById(R.id.group_text);
		holder.groupLayout = (LinearLayout) view.findViewById(R.id.group_layout);
		holder.container = (LinearLayout) view.findViewById(R.id.incoming_message_layout);
		holder.avatar = (ImageView) view.findViewById(R.id.contact_avatar);
		holder.timeText = (TextView) view.findViewById(R.id.contact_name);
		holder.messageText = (TextView) view.findViewById(R.id.incoming_message);
		holder.statusText = (TextView) view.findViewById(R.id.message_incoming_date);
		holder.statusIcon = (ImageView) view.findViewById(R.id.link_thumb);
		holder.dateText = (TextView) view.findViewById(R.id.link_description);
		holder.bubble = (RelativeLayout) view.findViewById(R.id.layout_cloud_incoming);
		holder.bubble.setVisibility(View.VISIBLE);
		holder.messageText.setVisibility(View.VISIBLE);
		holder.contentView = view.findViewById(R.id.btn_invite_friends);

		return view;
	}

	private void fillViewSystemInvite(final ZangiMessage item, ContactHolder holder, int position) {
		holder.statusText.setText(TimeFormatter.formatMessageTime(item.getTime(), mContext));
		setGroupChatContactName(holder.timeText, holder.statusText, item);

		// Only the first message of a run shows the avatar and the tailed bubble with a 5 dp
		// margin. Later messages in the run get the plain bubble with no margin.
		if (item.isFirstInGroup()) {
			holder.avatar.setVisibility(View.VISIBLE);
			avatarInitialLoader.loadImage(item.getFrom(), holder.avatar, R.drawable.chat_default_avatar);
			if (isLeftHanded) {
				holder.container.setBackgroundResource(R.drawable.conversation_bubble_tail_grey_left);
			} else {
				holder.container.setBackgroundResource(R.drawable.conversation_bubble_tail_grey);
			}
			this.setBubbleMargin(holder.bubble, DimenUtils.dpToPx(5));
		} else {
			holder.avatar.setVisibility(View.GONE);
			if (isLeftHanded) {
				holder.container.setBackgroundResource(R.drawable.conversation_bubble_left);
			} else {
				holder.container.setBackgroundResource(R.drawable.conversation_bubble);
			}
			this.setBubbleMargin(holder.bubble, 0);
		}

		// A cached Spanned for this message id is used as is. Only uncached messages are converted
		// here.
		if (smiliesMap.containsKey(item.getMsgId())) {
			Spanned spanned = (Spanned) smiliesMap.get(item.getMsgId());
			DimenUtils.setTextWithHighlight(holder.messageText, spanned, getSearchKey(), TextView.BufferType.SPANNABLE);
		} else {
			String message = item.getMsg();
			StringBuilder resultMessage = new StringBuilder();
			// convertToHtml reports whether the message needs HTML rendering and writes the
			// converted markup into resultMessage.
			boolean checkHtml = DateUtils.convertToHtml(message, resultMessage);

			if (checkHtml) {
				Spanned span = Html.fromHtml(resultMessage.toString(), new HtmlImageGetter(res, false), null);
				CharSequence msg = span;
				AnimationUtils.applySpans(resultMessage, span);
				// Falls back to empty text so the highlighter never receives null.
				if (msg == null) {
					msg = StringUtils.emptyText();
				}
				DimenUtils.setTextWithHighlight(holder.messageText, msg, getSearchKey(), TextView.BufferType.SPANNABLE);
			} else {
				DimenUtils.setTextWithHighlight(holder.messageText, message, getSearchKey(), TextView.BufferType.SPANNABLE);
			}
		}

		// Linkify.addLinks with a mask first removes any URLSpans already on the text, but the
		// pattern overload does not. Web URLs must therefore be linked before the phone pattern,
		// or the tel: links would be wiped.
		Linkify.addLinks(holder.messageText, Linkify.WEB_URLS);
		Linkify.addLinks(holder.messageText, patern, "tel:");
		// The movement method is set after linking so the new spans respond to taps. It receives
		// the row and position so link taps can be reported per row.
		holder.messageText.setMovementMethod(LinkMovementFactory.create(holder.rootView, position, mLinkMovementMethodClickListener));
		holder.messageText.setLinksClickable(true);

		// Link preview is loaded only for messages whose extra passes checkString and only when
		// the setting is on. Without an extra, the preview views are hidden and the text is capped
		// at maxBubbleWidth.
		if (checkString(item.getExtra())) {
			if (RunoEngine.getInstance().getSettings().isLinkPreviewEnabled()) {
				loadLinkInfo(item, holder.messageText, holder.dateText, holder.statusIcon, holder.container, holder, position);
			}
		} else {
			holder.statusIcon.setVisibility(View.GONE);
			holder.dateText.setVisibility(View.GONE);
			holder.messageText.setMaxWidth(maxBubbleWidth);
		}

		// Expiry and the invite button are handled only for messages carrying system info.
		SystemMessageInfo systemInfo = (SystemMessageInfo) item.getSystemMessageInfo();
		if (systemInfo != null) {
			// the invite button is only offered until the given number of days has passed
			long messageExpiredTime = TimeUnit.DAYS.toMillis(systemInfo.getDay()) + item.getTime();
			boolean isExpired = System.currentTimeMillis() > messageExpiredTime;
			View.OnClickListener listener;
			int visibility;

			// The listener is cleared as well as the button hidden, so a recycled row cannot keep
			// a live invite action from an earlier binding.
			if (isExpired) {
				listener = null;
				visibility = View.GONE;
			} else {
				listener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent();
						intent.putExtra(AppConfig.minInvitationCount, systemInfo.getCount());
						intent.putExtra(AppConfig.invitationGiftCode, systemInfo.getCode());
						intent.putExtra(AppConfig.loadOnlyNotZangiContacts,
								ContactOption.INVITE_FRIENDS_FOR_GET_GIFT);

						((RunoEngine) RunoEngine.getInstance()).getImageCache().openScreen(InviteFriendsScreen.class,
								intent, null, false);
					}
				};

				visibility = View.VISIBLE;
			}

			holder.contentView.setVisibility(visibility);
			holder.contentView.setOnClickListener(listener);
		}
	}

	/**
	 * A tap on the bubble opens the text message menu only outside selection mode, so tapping to
	 * select does not also pop the menu.
	 */
	private void updateViewSystemInvite(final ZangiMessage item, ContactHolder holder, int position) {
		holder.container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Logger.log(TAG, "ON_CLICK onClick incomingMessageLayout");
				if (!isInSelectedMode()) {
					menuDialogForTextMessage(item.getMsg(), mContext, item);
				}
				
			}
		});
		
		// The date header appears only above messages flagged to show the date.
		if (item.isShowDate()) {
			holder.groupLayout.setVisibility(View.VISIBLE);
			holder.groupText.setText(getConversationGroup(item));
		} else {
			holder.groupLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Selection mode means at least one message is selected. A null menu or a null list counts as
	 * not selecting.
	 */
	private boolean isInSelectedMode() {
		return mMenu4Chat != null && mMenu4Chat.getSelectedMessages() != null && !mMenu4Chat.getSelectedMessages().isEmpty();
	}

	/**
	 * A long press starts selection mode only when nothing is selected yet. Otherwise it returns
	 * false and leaves the event unconsumed.
	 */
	private boolean SelectedIthemsOnLongClickFunctionality(int position, View view) {
		if ((mMenu4Chat != null) && (mMenu4Chat.getSelectedMessages().size() == 0)) {
			ZangiMessage msgSelected = getItem(position);
			mMenu4Chat.addMessage(msgSelected);
			view.setBackgroundColor(
					black_20_percent_opacity);
			return true;
		}
		return false;
	}

	/**
	 * While at least one message is selected, a tap toggles this row in or out of the selection
	 * and updates its background to match. With nothing selected, a tap only clears the
	 * background.
	 */
	private void SelectedIthemsOnClickFunctionality(int position, View view) {

		if (mMenu4Chat != null) {
			List<ZangiMessage> msgsSelected = mMenu4Chat.getSelectedMessages();
			if (msgsSelected.size() > 0) {
				ZangiMessage msgSelected = getItem(position);
				if (msgsSelected.contains(msgSelected)) {
					mMenu4Chat.removeMessage(msgSelected);
					view.setBackgroundColor(0);
				} else {
					mMenu4Chat.addMessage(msgSelected);
					view.setBackgroundColor(
							black_20_percent_opacity);
				}
			} else {
				view.setBackgroundColor(0);
			}
		}
	}

	/**
	 * Group info rows show the date header only when the item asks for it, then render the item's
	 * text into the subtitle.
	 */
	private View getViewGroupInfo(int position, View convertView, ZangiMessage item) {
		GroupHeaderHolder holder = null;

		if (convertView == null) {
			holder = new GroupHeaderHolder();
			convertView = buildGroupInfoView(item, holder, position);
			convertView.setTag(holder);
		} else {
			holder = (GroupHeaderHolder) convertView.getTag();
		}

		if (item.isShowDate()) {
			holder.groupLayout.setVisibility(View.VISIBLE);
			holder.dateText.setText(getConversationGroup(item));
		} else {
			holder.groupLayout.setVisibility(View.GONE);
		}

		MessageContentRenderer.render(mContext, holder.subtitleText, item);

		return convertView;
	}

	/**
	 * Deleted-message rows reuse the group info layout but always hide its date header.
	 */
	private View getViewDeletedMessageInfo(int position, View convertView, ZangiMessage item) {
		GroupHeaderHolder holder = null;

		if (convertView == null) {
			holder = new GroupHeaderHolder();
			convertView = buildGroupInfoView(item, holder, position);
			convertView.setTag(holder);
		} else {
			holder = (GroupHeaderHolder) convertView.getTag();
		}

		// Visibility is reset on every bind because the view may be recycled from another row.
		holder.groupLayout.setVisibility(View.GONE);
		holder.subtitleText.setVisibility(View.VISIBLE);

		MessageContentRenderer.render(mContext, holder.subtitleText, item);

		return convertView;
	}

	private View getViewFileOutgoing(int position, View convertView, ZangiMessage item) {
		FileOutgoingHolder holder = null;

		if (convertView == null) {
			holder = new FileOutgoingHolder();
			convertView = buildFileOutgoingView(item, holder, position);
			convertView.setTag(holder);
		} else {
			holder = (FileOutgoingHolder) convertView.getTag();
		}

		// The holder records which message it currently shows, since the same holder is rebound as
		// rows scroll.
		holder.setMessageId(item.getMsgId());
		holder.rootView = convertView;
		fillFileOutgoingView(item, holder, position);
		updateFileOutgoingView(item, holder, position);

		return convertView;
	}

	private View getViewFileIncoming(int position, View convertView, final ZangiMessage item) {
		AudioIncomingHolder holder = null;
		if (convertView == null) {
			holder = new AudioIncomingHolder();
			convertView = buildFileIncomingView(item, holder, position);
			convertView.setTag(holder);
		} else {
			holder = (AudioIncomingHolder) convertView.getTag();
		}
		holder.setMessageId(item.getMsgId());
		holder.rootView = convertView;
		fillFileIncomingView(item, holder, position);
		updateFileIncomingView(item, holder, position);

		return convertView;
	}

	private View getViewTextIncoming(final int position, View convertView, final ZangiMessage item) {
		TextIncomingHolder holder = null;
		if (convertView == null) {
			holder = new TextIncomingHolder();
			convertView = buildTextIncomingView(item, holder, position);
			convertView.setTag(holder);
		} else {
			holder = (TextIncomingHolder) convertView.getTag();
		}
		holder.rootView = convertView;
		fillTextIncomingView(item, holder, position);
		updateTextIncomingView(item, holder, position);
		return convertView;
	}

	/**
	 * The unread info row carries no data of its own. Binding it only hides the date header.
	 */
	private View getViewUnreadInfo(int position, View convertView,
			ZangiMessage item) {

		EmptyHolder holder;
		if (convertView == null) {
			holder = new EmptyHolder();
			convertView = buildUnreadInfoView(holder, position);
			convertView.setTag(holder);
		} else {
			holder = (EmptyHolder) convertView.getTag();
		}

		holder.groupLayout.setVisibility(View.GONE);

		return convertView;
	}

	private View getViewVoiceIncoming(int position, View convertView,
			ZangiMessage item) {

		VoiceIncomingHolder holder;
		if (convertView == null) {
			holder = new VoiceIncomingHolder();
			convertView = buildVoiceIncomingView(item, holder, position);
			convertView.setTag(holder);
		} else {
			holder = (VoiceIncomingHolder) convertView.getTag();
		}
		holder.setMessageId(item.getMsgId());
		holder.rootView = convertView;
		fillVoiceIncomingView(item, holder, position);
		updateVoiceIncomingView(item, holder, position);

		return convertView;
	}

	private View getViewTextOutgoing(final int position, View convertView,
			final ZangiMessage item) {

		TextOutgoingHolder holder;
		if (convertView == null) {
			holder = new TextOutgoingHolder();
			convertView = buildTextOutgoingView(item, holder, position);
			convertView.setTag(holder);
		} else {
			holder = (TextOutgoingHolder) convertView.getTag();
		}
		holder.rootView = convertView;
		fillTextOutgoingView(item, holder, position);
		updateTextOutgoingView(item, holder, position);
		return convertView;
	}

	private View getViewVoiceOutgoing(int position, View convertView,
			ZangiMessage item) {

		VoiceOutgoingHolder holder;
		if (convertView == null) {
			holder = new VoiceOutgoingHolder();
			convertView = buildVoiceOutgoingView(item, holder, position);
			convertView.setTag(holder);
		} else {
			holder = (VoiceOutgoingHolder) convertView.getTag();
		}
		holder.setMessageId(item.getMsgId());
		holder.rootView = convertView;
		fillVoiceOutgoingView(item, holder, position);
		updateVoiceOutgoingView(item, holder, position);

		return convertView;
	}

	private View getViewLocationIncoming(final int position,
			View convertView, final ZangiMessage item) {

		LocationIncomingHolder holder;
		if (convertView == null) {
			holder = new LocationIncomingHolder();
			convertView = buildLocationIncomingView(item, holder, position);
			convertView.setTag(holder);
		} else {
			holder = (LocationIncomingHolder) convertView.getTag();
		}
		holder.rootView = convertView;
		fillLocationIncomingView(item, holder, position);
		updateLocationIncomingView(item, holder, position);

		return convertView;
	}

	private View getViewLocationOutgoing(int position, View convertView,
			ZangiMessage item) {

		SystemMessageHolder holder;
		if (convertView == null) {
			holder = new SystemMessageHolder();
			convertView = buildLocationOutgoingView(item, holder,
					position);
			convertView.setTag(holder);
		} else {
			holder = (SystemMessageHolder) convertView.getTag();
		}
		holder.rootView = convertView;
		fillLocationOutgoingView(item, holder, position);
		updateLocationOutgoingView(item, holder, position);

		return convertView;
	}

	private View getViewImageIncoming(final int position, View convertView,
			final ZangiMessage item) {

		ImageIncomingHolder holder;
		if (convertView == null) {
			holder = new ImageIncomingHolder();
			convertView = buildImageIncomingView(item, holder, position);
			convertView.setTag(holder);
		} else {
			holder = (ImageIncomingHolder) convertView.getTag();
		}
		holder.setMessageId(item.getMsgId());
		holder.rootView = convertView;
		fillImageIncomingView(item, holder, position);
		updateImageIncomingView(item, holder, position);

		return convertView;
	}

	private View getViewImageOutgoing(final int position, View convertView,
			final ZangiMessage item) {

		ImageOutgoingHolder holder;
		if (convertView == null) {
			holder = new ImageOutgoingHolder();
			convertView = buildImageOutgoingView(item, holder, position);
			convertView.setTag(holder);
		} else {
			holder = (ImageOutgoingHolder) convertView.getTag();
		}
		holder.setMessageId(item.getMsgId());
		holder.rootView = convertView;
		fillImageOutgoingView(item, holder, position);
		updateImageOutgoingView(item, holder, position);

		return convertView;
	}

	/**
	 * Per-row state kept across recycling: the message id and transfer callback of the message
	 * currently bound.
	 */
	public class BaseHolder {
		private String messageId;
		private TransferCallback transferCallback;

		public LinearLayout groupLayout;
		public View rootView;
		public TextView groupText;

		/**
		 * rootView must already be set, which every getView* method does before filling the row.
		 */
		public void setAlpha(float alpha) {
			rootView.setAlpha(alpha);
		}

		void setMessageId(String id) {
			messageId = id;
		}

		String getMessageId() {
			return this.messageId;
		}

		void setTransferCallback(TransferCallback transferCallback) {
			this.transferCallback = transferCallback;
		}

		TransferCallback getTransferCallback() {
			return this.transferCallback;
		}
	}

	public class EmptyHolder extends BaseHolder {
	}

	public class TextIncomingHolder extends BaseHolder {
		public TextView messageText;
		public TextView statusText;
		public LinearLayout container;
		public RelativeLayout bubble;

		public ImageView avatar;
		public TextView timeText;

		public TextView dateText;
		public ImageView statusIcon;
	}

	public class ContactHolder extends TextIncomingHolder {
		public View contentView;
	}

	public class TextOutgoingHolder extends BaseHolder {
		public TextView messageText;
		public TextView dateText;
		public TextView dateText2;

		public LinearLayout bubbleLayout;
		public RelativeLayout bubbleLayout2;
		public ImageView statusIcon;
	}

	public class ImageIncomingHolder extends MediaHolder {
		public RelativeLayout bubbleLayout;
		public RelativeLayout bubble;
		public TextView dateText;
		public TextView durationText;
		
		public TextView nameText;
		public ImageView avatarView3;

		public ImageView thumbnail;

		/**
		 * Thumbnail messages load their image by getRel(). All others load it by their own message
		 * id.
		 */
		@Override
		public void bindMessage(ZangiMessage item) {
			if (item.isThumbnailMessage()) {
				thumbnailLoader.loadImage(item.getRel(), thumbnail, R.drawable.deletet_file);
			} else {
				thumbnailLoader.loadImage(item.getMsgId(), thumbnail, R.drawable.deletet_file);
			}
		}
	}

	public class ImageOutgoingHolder extends MediaHolder {
		public ImageView thumbnailView;

		public TextView captionText;
		public TextView dateText;

		public LinearLayout bubbleLayout;
		public RelativeLayout bubbleLayout2;

		@Override
		public void bindMessage(ZangiMessage item) {
			thumbnailLoader.loadImage(item.getMsgId(), thumbnailView, R.drawable.deletet_file);
		}
	}

	public class LocationIncomingHolder extends BaseHolder {
		public ImageView mapImage;
		public ImageView pinIcon;

		public TextView descriptionText;
		public TextView addressText;
		public TextView dateText;

		public RelativeLayout infoContainer;
		public RelativeLayout cloudLayout;
	}

	public class SystemMessageHolder extends BaseHolder {
		public RelativeLayout bubbleLayout;
		public TextView nameText;
		public TextView timeText;

		public ImageView iconView;
		public RelativeLayout actionLayout;
	}

	public class VoiceIncomingHolder extends MediaHolder {
		public TextView durationText;
		public TextView contactName;
		public TextView dateText;

		public LinearLayout container;

		public RelativeLayout cloudLayout;

		public ImageView playButton5;
		public ProgressBar progressBar5;

		public ImageView avatar;

		public SeekBar seekBar;
	}

	public class VoiceOutgoingHolder extends MediaHolder {
		public TextView durationText;
		public TextView dateText;

		public LinearLayout cloudLayout;
		public RelativeLayout bubbleLayout;
		public ImageView playButton6;
		public ProgressBar progressBar6;

		public SeekBar seekBar;
	}

	public class AudioIncomingHolder extends MediaHolder {
		public TextView durationText;
		public TextView nameText;
		public TextView dateText;
		public TextView timeText;
		public TextView dateText2;

		public ImageView avatarView2;

		public ImageView playButton3;
		public ImageView cancelButton2;
		public ProgressBar progressBar2;

		public LinearLayout bubbleLayout;
		public RelativeLayout bubbleLayout2;

		public SeekBar seekBar;
	}

	public class FileOutgoingHolder extends MediaHolder {
		public TextView durationText;
		public TextView nameText;
		public TextView dateText;
		public TextView sizeText2;

		public ImageView playButton2;
		public ImageView playButton4;
		public ProgressBar progressBar3;
		public LinearLayout bubbleLayout;
		public SeekBar seekBar;
	}

	/**
	 * Does not extend BaseHolder, so these rows carry no message id or root view.
	 */
	public class GroupHeaderHolder {
		public LinearLayout groupLayout;
		public TextView dateText;
		public TextView subtitleText;
	}

}
