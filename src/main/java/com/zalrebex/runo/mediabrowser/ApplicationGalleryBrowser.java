/*
 * Shows a conversation's image and video messages as full-screen swipeable pages. onCreate gets
 * the message list in one of two ways: from the conversation manager for the given jid, opening on
 * the page whose id matches the passed message id, or as a serialized list and position in the
 * intent. It passes that list to MediaPagerAdapter and gives the adapter a bitmap decoder that
 * chooses thumbnail or full file per message. Two broadcast receivers are registered at the end of
 * onCreate and unregistered in onDestroy. One swaps refreshed messages into the shared list; the
 * other passes new transfer ids to the adapter. The toolbar menu forwards or shares the message on
 * the current page.
 */
package com.zalrebex.runo.mediabrowser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.zalrebex.runo.R;
import com.zalrebex.runo.RunoEngine;
import com.zalrebex.runo.mediabrowser.adapter.MediaPagerAdapter;
import com.zalrebex.runo.screens.images.LinkImageLoader;
import com.zalrebex.runo.screens.sms.AppModeNotifierActivity;
import com.zalrebex.runo.screens.sms.ForwardScreen;
import com.zalrebex.zangi.core.d.AppConfig;
import com.zalrebex.zangi.core.d.FileTypeUtils;
import com.zalrebex.zangi.core.d.Logger;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class ApplicationGalleryBrowser extends AppModeNotifierActivity {

	private static final String TAG = ApplicationGalleryBrowser.class.getCanonicalName();
	/**
	 * Intent extra keys, read only when the activity is not opened from shared media.
	 */
	public static final String BUNDLE_MSG_JID = "message_jid";
	public static final String BUNDLE_MSG_ID = "message_id";
	private String jid;
	private ViewPager viewPager;
	private MediaPagerAdapter adapter;

	/**
	 * The adapter keeps this same list object, so in-place changes made by updateImageReceiver
	 * show up in the pager after notifyDataSetChanged.
	 */
	List<ZangiMessage> zangiFiles;

    /**
     * Static handle to the live activity, set in onCreate and cleared in onDestroy.
     */
    public static ApplicationGalleryBrowser sInstance;

	/**
	 * Handles both the replace and remove-from-cache actions, reloading the named message and
	 * putting it into any matching slot.
	 */
	private BroadcastReceiver updateImageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String msgId;
			// Prefers the "msgId" extra and falls back to "msgId2" only when the first is absent.
			if(intent.getStringExtra("msgId") != null) {
                msgId = intent.getStringExtra("msgId");
            } else {
                msgId = intent.getStringExtra("msgId2");
            }

            Logger.debug(TAG, "update received");
			if (msgId != null) {
				ZangiMessage msg = RunoEngine.getInstance().getConversationManager().getMessageById(msgId);
				String relMsgId = msg.getRel();
				Iterator<ZangiMessage> iter = zangiFiles.iterator();
				while (iter.hasNext()) {
					ZangiMessage message = iter.next();
					// A slot matches if its id equals the reloaded message's rel id or its own id,
					// so a message that now carries a new id still lands on its old page.
					if (message.getMsgId().equals(relMsgId) || message.getMsgId().equals(msg.getMsgId())) {
						// set() does not change the list's structure, so the running iterator
						// stays valid; indexOf finds the first element equal to the current one.
						zangiFiles.set(zangiFiles.indexOf(message), msg);
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	};

	/**
	 * getIntExtra defaults to 0 when "trId" is absent, so only positive transfer ids reach the
	 * adapter.
	 */
	private BroadcastReceiver transferIdReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String msgId = intent.getStringExtra("msgId");
			String relId = intent.getStringExtra("relId");
			int trId = intent.getIntExtra("trId", 0);
			if (trId > 0) {
				adapter.onTransferCreated(msgId, relId, trId);
			}
		}
	};
	
	public ActionBar getSupportBar() {
		return getSupportActionBar();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_application_gallery_browser);

        sInstance = this;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			View shadow = findViewById(R.id.toolbar_shadow);
			if (shadow != null) {
				shadow.setVisibility(View.GONE);
			}
		}
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

		setSupportActionBar(toolbar);

        getSupportActionBar().setShowHideAnimationEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    getSupportActionBar().setDisplayShowHomeEnabled(true);
		// Starts empty; the adapter sets the title per page through updateActionBarTitle.
		getSupportActionBar().setTitle("");

		// Stays 0 when no message in the list has the requested id.
		int position = 0;
		if (!getIntent().getBooleanExtra(AppConfig.isFromSharedMedia, false)) {
			jid = getIntent().getStringExtra(BUNDLE_MSG_JID);
			String msgId = getIntent().getStringExtra(BUNDLE_MSG_ID);
			zangiFiles = RunoEngine.getInstance().getConversationManager().getMediaMessages(jid, false);
			for (int i = 0; i < zangiFiles.size(); i++) {
				ZangiMessage zangiMessage = zangiFiles.get(i);
				if (zangiMessage.getMsgId().equals(msgId)) {
					position = i;
					break;
				}
			}
		} else {
			// Unchecked cast; the caller must put a List of ZangiMessage under this key.
			zangiFiles = (List<ZangiMessage>) getIntent().getExtras().getSerializable(
					AppConfig.zangiFileMessagesArray);
			position = getIntent().getIntExtra(AppConfig.padgerAdapterPosition, 0);
		}
		viewPager = (ViewPager) findViewById(R.id.pager);
		adapter = new MediaPagerAdapter(this, zangiFiles, viewPager);

		viewPager.setAdapter(adapter);
		// ViewPager raises limits below 1 to 1, so neighbouring pages are still built.
		viewPager.setOffscreenPageLimit(0);
		viewPager.setDrawingCacheEnabled(false);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				Logger.debug("FULL_SCREEN_VIEW_ACTIVITY", "!!!!!!!onPageSelected ============= " + position);
				// Refreshes the title for the new page and hides the shared media controller if it
				// is showing.
				adapter.selectPage(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				Logger.debug("FULL_SCREEN_VIEW_ACTIVITY", "!!!!!!!onPageScrolled");
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
        });
        // Set after the adapter is attached so the pager opens on the chosen message instead of
        // the first.
        viewPager.setCurrentItem(position);

        // The adapter calls loadImage with the ZangiMessage itself as data, so decode receives a
        // message, not a path.
        LinkImageLoader imageLoader = new LinkImageLoader(getBaseContext(), false, true) {
            @Override
            protected Bitmap decode(Object data) {
                Bitmap bitmap = null;
                try {
                    ZangiMessage msg = (ZangiMessage) data;
                    String filePath = "";
                    // Thumbnail types always decode the thumb file. Full image or video uses the
                    // real file unless it is still being sent or the file is missing; in those
                    // cases it falls back to the thumb.
                    switch (msg.getMsgType()) {
                        case THUMB_IMAGE:
                        case THUMB_VIDEO:
                            Logger.debug(TAG, "is thumb");
                            filePath = msg.getThumbPath();
                            break;
                        case IMAGE:
                        case VIDEO:
                            Logger.debug(TAG, "is file");
                            if (!msg.isInSendingProcess()) {
                                filePath = msg.getFilePath();
                                if (!new File(filePath).exists()) {
                                    filePath = msg.getThumbPath();
                                }
                            } else {
                                filePath = msg.getThumbPath();
                            }
                            break;
                    }
                    bitmap = FileTypeUtils.decodeBitmap(filePath, 0);
                } catch (Exception e) {
                    Logger.error(TAG, e.getMessage(), e);
                }
                return bitmap;
            }
        };
        // instantiateItem calls this loader for image pages, so it must be set before the first
        // page is built.
        adapter.setImageLoader(imageLoader);

		// Both actions go to updateImageReceiver.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.zalrebex.runo.XMPP_MESSAGES_REPLACE");
		filter.addAction("com.zalrebex.runo.REMOVE_FROM_CACHE_RECEIVER");
		registerReceiver(updateImageReceiver, filter);
		registerReceiver(transferIdReceiver, new IntentFilter("com.zalrebex.runo.TRANSFER_ID_CREATED_RECEIVER"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.gallery_tool_bar, menu);
		
		return true;
	}
	
	    @Override 
	    public boolean onOptionsItemSelected(MenuItem item) {
	        switch (item.getItemId()) {
	    	case android.R.id.home: {
	    		finish();
	    		break;
	    	}
	    	case R.id.forward_button: {
                // Acts on whichever message is on screen at the moment of the tap.
                ZangiMessage message = adapter.getMessage(viewPager.getCurrentItem());
                forwardMessageFromPhotoBrowser(message);
                break;
	    	}
	    	case R.id.share_dutton: {
                ZangiMessage message = adapter.getMessage(viewPager.getCurrentItem());
                shareFromPhotoBrowser(message.getFilePath(), message.getMsgType() == ZangiMessage.MessageType.VIDEO);
				break;
	    	}
	    }
	    	// Handled items still fall through to the superclass.
	    	return super.onOptionsItemSelected(item);
	    }

    /**
     * Opens ForwardScreen through the engine's navigator, passing the message and a title resource
     * id.
     */
    public void forwardMessageFromPhotoBrowser(final ZangiMessage msg) {
        Intent intent = new Intent();
        intent.putExtra(AppConfig.forwardMessageObject, msg);
        intent.putExtra(AppConfig.forwardMessageTitle, R.string.forward_title);
        ((RunoEngine) RunoEngine.getInstance()).getNavigator().showFragmentWithIntent(ForwardScreen.class, intent, null, false);
    }

    public void shareFromPhotoBrowser(String path, boolean isVideo) {
        Uri uri = Uri.fromFile(new File(path));
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.setType(isVideo ? "video/*" : "image/*");
        startActivity(Intent.createChooser(share, "Share images to.."));
    }
	    
	@Override
	protected void onDestroy() {
        // The static handle is cleared first, then the receivers registered in onCreate are
        // released.
        sInstance = null;
        super.onDestroy();
        unregisterReceiver(updateImageReceiver);
		unregisterReceiver(transferIdReceiver);
	}
}
