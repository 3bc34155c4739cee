/*
 * Builds the emoji and sticker panel: a horizontal tab strip and a delete key above a pager, where
 * strip tab N always shows pager page N-1. Tapping a tab or swiping a page moves the pager, the
 * selected tab and its highlight, and shows or hides the delete key. Sticker buckets load on a
 * background task. It checks each bucket's icon, avatar and preview files, asks for any that are
 * missing, and publishes the usable buckets so both adapters are rebuilt. Three receivers
 * registered in onCreateView rerun that load; onDestroyView unregisters them and cancels a running
 * load.
 */
package com.zalrebex.runo.screens.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.RelativeLayout;

import com.zalrebex.runo.R;
import com.zalrebex.runo.RunoEngine;
import com.zalrebex.runo.ZangiMainApplication;
import com.zalrebex.runo.adapter.StickerPagerAdapter;
import com.zalrebex.runo.extended.dragndrop.DragNDropListActivity;
import com.zalrebex.runo.screens.ChatHost;
import com.zalrebex.runo.screens.ScreenFragment;
import com.zalrebex.runo.screens.phone.PhoneCallState;
import com.zalrebex.runo.screens.sms.tabs.base.TabItem;
import com.zalrebex.runo.screens.sms.tabs.items.StickerTabItem;
import com.zalrebex.runo.screens.sms.tabs.items.TabType;
import com.zalrebex.runo.screens.stikers.StickersTabActivity;
import com.zalrebex.runo.utils.DialogUtils;
import com.zalrebex.runo.utils.DimenUtils;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.sticker.StickerBucket;
import com.zalrebex.zangi.core.http.FilePaths;
import com.zalrebex.zangi.core.d.AppConfig;
import com.zalrebex.zangi.core.d.FileTypeUtils;
import com.zalrebex.zangi.core.d.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Only onPageSelected acts on pager events; the other two listener callbacks are empty.
 */
public class EmojiStickerPanel extends ScreenFragment implements ViewPager.OnPageChangeListener {
    private static final String TAG = EmojiStickerPanel.class.getName();
    private ViewPager pager;
    private StickerPagerAdapter tabAdapter;
    private TabAdapter tabItemAdapter;
    private RecyclerView tabList;
    private TextView deleteButton;
    /**
     * Read once when the fragment is built and appended to each bucket id to form its folder, e.g.
     * bucket 7 gives STICKERS_PATH + "7" + userFolder + "/icon.png" and the download folder "7" +
     * userFolder.
     */
    private String userFolder = FileTypeUtils.getUserFolder(ZangiMainApplication.getContext());
    /**
     * The receivers are kept in fields so onDestroyView can unregister the same instances
     * onCreateView registered; null means the view was never created.
     */
    private BroadcastReceiver settingsReceiver = null;
    private BroadcastReceiver downloadStartReceiver = null;
    private BroadcastReceiver downloadCompleteReceiver = null;
    /**
     * Used by showResult when selectRecent is set; tab 2 is one ahead of page 1.
     */
    private static int PAGE_RECENT = 1;
    /**
     * The most recent sticker load; loadStickers cancels it before starting another, so only the
     * newest load rebuilds the tabs.
     */
    private AsyncTask loadTask;

    /**
     * Shared by the delete key and by every strip tab, since TabAdapter receives it; a tab's type
     * comes from its view holder and its position from the strip layout.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == null) return;
            // Sends a DEL key event to the chat input so the tab deletes like the keyboard key.
            // The host activity must be a ChatHost, or the cast throws.
            if (v.getId() == R.id.delete_keyboard_emoji) {
                ((ChatHost) getActivity()).getChatFragment().messageInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
            } else {
                TabAdapter.TabViewHolder vh = (TabAdapter.TabViewHolder) tabList.getChildViewHolder(v);
                int position = tabList.getChildLayoutPosition(v);
                // The adapter's selection moves before the switch, so it has already changed when
                // the MARKET branch returns early below.
                tabItemAdapter.setSelectedPosition(position);
                switch (vh.getType()) {
                    case EMOJI:
                        highlightTab(selectedTab, position);
                        pager.setCurrentItem(position - 1);
                        selectedTab = position;
                        deleteButton.setVisibility(View.VISIBLE);
                        break;
                    case SETTINGS:
                        // SETTINGS has no pager page, so after opening the reorder screen the
                        // panel falls back to tab 1 and page 0.
                        Intent intent = new Intent(getActivity(), DragNDropListActivity.class);
                        getActivity().startActivity(intent);
                        highlightTab(selectedTab, 1);
                        pager.setCurrentItem(0);
                        deleteButton.setVisibility(View.VISIBLE);
                        break;
                    case MARKET:
                        // The sticker store opens only while signaling is connected and storage
                        // permission is granted; with no permission the method returns before the
                        // fallback to tab 1, while the not-connected path shows a message and
                        // still falls back.
                        if (RunoEngine.getInstance().getSignalingService().isConnected()) {
                            if (!ZangiApplication.haveStoragePermission(getActivity(), true)) {
                                return;
                            }
                            intent = new Intent(getActivity(), StickersTabActivity.class);
                            getActivity().startActivity(intent);
                        } else {
                            showMessage(getActivity(), R.string.not_connected);
                        }
                        highlightTab(selectedTab, 1);
                        pager.setCurrentItem(0);
                        deleteButton.setVisibility(View.VISIBLE);
                        break;
                    // The delete key hides on sticker and recent pages because it acts only on
                    // typed text from the emoji page.
                    case BUCKET:
                        pager.setCurrentItem(position - 1);
                        highlightTab(selectedTab, position);
                        selectedTab = position;
                        deleteButton.setVisibility(View.GONE);
                        break;
                    case RECENT:
                        highlightTab(selectedTab, position);
                        pager.setCurrentItem(position - 1);
                        selectedTab = position;
                        deleteButton.setVisibility(View.GONE);
                        break;
                }
            }
        }
    };
    /**
     * Strip position of the highlighted tab, starting at 1 for the first page; highlightTab takes
     * it as the old position to unhighlight, so every branch updates it after highlighting.
     */
    private int selectedTab = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // createLayout must run first because it creates deleteButton, tabList and pager, which
        // the lines below use.
        View view = createLayout();
        deleteButton.setOnClickListener(tabClickListener);
        tabItemAdapter = new TabAdapter(getContext(), tabClickListener);
        tabList.setAdapter(tabItemAdapter);

        // Reloads only when the broadcast carries the update extra set to true, and passes
        // selectRecent so the finished load selects the recent tab.
        settingsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean updateView = intent.getBooleanExtra(AppConfig.updateViewAfterDownload, false);
                if (updateView) {
                    loadStickers(false, true);
                }
            }
        };

        // Reloads on every featured-bucket broadcast, with no extra checked; the download receiver
        // below reloads only when "download_complite" is true.
        downloadStartReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadStickers(false, false);
            }
        };

        // Registered on the activity, so each one must be unregistered in onDestroyView.
        getActivity().registerReceiver(downloadStartReceiver, new IntentFilter(AppConfig.stickerFeaturedBucketComplete));
        getActivity().registerReceiver(settingsReceiver, new IntentFilter(AppConfig.stickerBucketIsReady));

        downloadCompleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean downloadCompliteStatus = intent.getBooleanExtra("download_complite", false);
                if (downloadCompliteStatus) {
                    loadStickers(false, false);
                }
            }
        };
        getActivity().registerReceiver(downloadCompleteReceiver, new IntentFilter(AppConfig.stickerDownloadBroadcast));

        tabAdapter = new StickerPagerAdapter(getActivity(), getFragmentManager());
        // Keeps one page on each side of the current page alive while swiping.
        pager.setOffscreenPageLimit(1);
        pager.addOnPageChangeListener(this);
        pager.setAdapter(tabAdapter);

        // EMOJI is added first and RECENT second because refreshTabs keeps only those first
        // pager items. SETTINGS goes only into the strip, so it has no page.
        addTab(new StickerTabItem(TabType.EMOJI));
        if (AppConfig.recentStickersEnabled) {
            addTab(new StickerTabItem(TabType.RECENT));
        }
        tabItemAdapter.addItem(new StickerTabItem(TabType.SETTINGS));
        // Scrolls the strip to position 1, the tab of page 0.
        tabList.smoothScrollToPosition(1);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The delete key is a 48dp square pinned right, and also to the end edge on API 17+, where the
     * end and start rules exist. The 48dp strip fills the space left of it, and the pager fills
     * everything below the strip.
     */
    private View createLayout() {
        int dp4 = DimenUtils.dpToPx(4);
        RelativeLayout mainLayout = new RelativeLayout(getContext());
        mainLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        deleteButton = new TextView(getContext());
        deleteButton.setGravity(Gravity.CENTER);
        deleteButton.setTextSize(10);
        deleteButton.setText(R.string.delete);
        deleteButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.keyboard_delete, 0, 0);
        deleteButton.setBackgroundResource(R.drawable.conversation_tab_unselected_background);
        deleteButton.setPadding(0, dp4, 0, dp4);
        RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams(DimenUtils.dpToPx(48), DimenUtils.dpToPx(48));
        btnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            btnParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        }
        deleteButton.setLayoutParams(btnParams);
        // Ids are set before the rules below read getId(); LEFT_OF and BELOW need real ids to find
        // their anchors.
        deleteButton.setId(R.id.delete_keyboard_emoji);
        mainLayout.addView(deleteButton);

        tabList = new RecyclerView(getContext());
        tabList.setBackgroundResource(R.drawable.conversation_tab_unselected_background);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        tabList.setLayoutManager(linearLayoutManager);
        RelativeLayout.LayoutParams recParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DimenUtils.dpToPx(48));
        recParams.addRule(RelativeLayout.LEFT_OF, deleteButton.getId());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            recParams.addRule(RelativeLayout.START_OF, deleteButton.getId());
        }
        tabList.setLayoutParams(recParams);
        tabList.setId(R.id.recycler_tab_host_view);
        mainLayout.addView(tabList);

        pager = new ViewPager(getContext());
        RelativeLayout.LayoutParams vpParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        vpParams.addRule(RelativeLayout.BELOW, tabList.getId());
        pager.setLayoutParams(vpParams);
        pager.setId(R.id.view_pager_emoji);
        mainLayout.addView(pager);

        return mainLayout;
    }

    /**
     * Holders are looked up by adapter position; a position that is not laid out returns null and
     * is left unchanged. Each background change is posted to the view's queue, so it runs after
     * the current pass instead of inside it.
     */
    public void highlightTab(final int oldPosition, int newPosition) {
        final TabAdapter.TabViewHolder oldHolder = (TabAdapter.TabViewHolder) tabList.findViewHolderForAdapterPosition(oldPosition);
        if (oldHolder != null) {
            oldHolder.getTabView().post(new Runnable() {
                @Override
                public void run() {
                    oldHolder.setTabBackground(R.drawable.conversation_tab_unselected_background);
                }
            });
        }

        final TabAdapter.TabViewHolder newHolder = (TabAdapter.TabViewHolder) tabList.findViewHolderForAdapterPosition(newPosition);
        if (newHolder != null) {
            newHolder.getTabView().post(new Runnable() {
                @Override
                public void run() {
                    newHolder.setTabBackground(R.drawable.conversation_tab_selected_background);
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only this first load passes the retry setting, so the retry prompt can appear only when
        // the panel is created; every receiver reload passes false.
        loadStickers(AppConfig.stickerRetryEnabled, false);
    }

    /**
     * cancel(false) does not interrupt doInBackground, which runs on to its end, but AsyncTask
     * then skips onProgressUpdate and onPostExecute, so a stale load neither rebuilds tabs nor
     * prompts.
     */
    private void cancelLoad() {
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(false);
        }
    }

    /**
     * isRetry enables the retry search after the tabs are built; selectRecent chooses which tab
     * the finished load selects.
     */
    private void loadStickers(final boolean isRetry, final boolean selectRecent) {
        cancelLoad();

        loadTask = new AsyncTask<Void, Object, StickerBucket>() {

            @Override
            protected StickerBucket doInBackground(Void... params) {
                return loadInBackground(params);
            }

            @Override
            protected void onPostExecute(StickerBucket bucket) {
                super.onPostExecute(bucket);
                showResult(bucket);
            }

            // Runs after every finished load, so each reload moves the selection back to tab 1, or
            // to tab 2 when selectRecent is set, whatever tab was open.
            protected void showResult(StickerBucket bucket) {
                if (bucket != null) {
                    showRetryDialog(R.string.retry_download_text, bucket);
                }
                int tab = selectRecent ? PAGE_RECENT + 1 : 1;
                highlightTab(selectedTab, tab);
                pager.setCurrentItem(tab - 1);
                tabItemAdapter.setSelectedPosition(tab);
                selectedTab = tab;
            }

            @Override
            protected void onProgressUpdate(Object... values) {
                super.onProgressUpdate(values);
                // Progress can arrive after the fragment has left its activity, and the adapters
                // must not be touched then.
                if (getActivity() == null) return;
                // refreshTabs clears the strip and trims the pager to its fixed pages. The bucket
                // items are then appended to both, and SETTINGS is added again so it stays last in
                // the strip. values holds the item list and the downladAll flag, in
                // publishProgress order.
                refreshTabs();
                if (values[0] != null) {
                    setItems((List<TabItem>) values[0], (boolean) values[1]);
                    tabItemAdapter.addItem(new StickerTabItem(TabType.SETTINGS));
                    tabItemAdapter.notifyDataSetChanged();
                    tabAdapter.notifyDataSetChanged();
                }
            }

            // Hidden or disabled buckets are skipped. A default bucket that is not downloaded
            // skips the file checks and is listed with addToPager false. Any other bucket is
            // listed only if all three files exist and its icon decodes. For example, a
            // non-default bucket with no preview.jpg gets a download request and is left out of
            // this pass.
            protected StickerBucket loadInBackground(Void... params) {
                Logger.debug(TAG, "loadAsync doInBackground ");
                List<StickerBucket> buckets = getStickerService().getBuckets();
                List<TabItem> items = new ArrayList<>();
                boolean downladAll = false;
                for (StickerBucket bucket : buckets) {
                    if (!bucket.isHidden() && bucket.isEnabled()) {
                        boolean addToPager = true;
                        long bucketId = bucket.getBucketId();
                        boolean isDownloaded = true;
                        if (bucket.isDownloaded() || !bucket.isDefault()) {
                            File iconStickers = new File(FilePaths.STICKERS_PATH + bucketId + userFolder + "/icon.png");
                            File iconCollectionDecorate = new File(getStickerService().getBucketAvatarPath("" + bucketId));
                            File previewStickers = new File(FilePaths.STICKERS_PATH + bucket.getBucketId() + userFolder + "/preview.jpg");
                            if (!iconStickers.exists()) {
                                getStickerService().downloadFile(bucketId + userFolder, "icon.png", "");
                                isDownloaded = false;
                            }
                            if (!iconCollectionDecorate.exists()) {
                                getStickerService().downloadFile(bucketId + userFolder, "avatar.png", "");
                            }
                            if (!previewStickers.exists()) {
                                getStickerService().downloadFile(bucketId + userFolder, "preview.jpg", "");
                            }
                            // An icon that exists but does not decode leaves isDownloaded false,
                            // so the bucket is not listed even though it passed canAdd.
                            Bitmap bitmap = BitmapFactory.decodeFile(iconStickers.getAbsolutePath());
                            if (bitmap == null) {
                                isDownloaded = false;
                            }

                            // The files are read again after the download requests, so a bucket is
                            // listed only if all three exist by this point.
                            boolean canAdd = iconStickers.exists() && previewStickers.exists() && iconCollectionDecorate.exists();
                            if (!canAdd) {
                                continue;
                            }
                            if (!downladAll) {
                                downladAll = true;
                            }

                        } else {
                            addToPager = false;
                        }
                        if (isDownloaded) {
                            items.add(new StickerTabItem(TabType.BUCKET, bucket, addToPager));
                        }
                    }
                }


                // When no bucket qualifies nothing is published, and the strip and pager keep
                // their previous items.
                if (!items.isEmpty()) {
                    this.publishProgress(items, downladAll);
                }

                // A retry candidate must be non-default and not downloaded, with an empty download
                // queue, the prompt not yet shown and no call in progress. The first candidate found
                // is returned.
                if (isRetry &&
                        AppConfig.stickerRetryEnabled &&
                        RunoEngine.getInstance().getSignalingService().isConnected()) {
                    // This loop checks every bucket, not only the listed ones.
                    for (StickerBucket bucket : buckets) {
                        if (bucket.isDefault() || bucket.isDownloaded() || getStickerService().getDownloadQueue().size() != 0 || getConfigurationService().getBoolean(AppConfig.bucketRedownloadShown, false) || PhoneCallState.callInProgress) {
                            continue;
                        }
                        return bucket;
                    }
                }
                return null;
            }
        }.executeOnExecutor(ZangiApplication.getMainExecutorService());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The load is cancelled so its callbacks do not reach views that are gone.
        cancelLoad();

        if (settingsReceiver != null) {
            getActivity().unregisterReceiver(settingsReceiver);
        }
        if (downloadStartReceiver != null) {
            getActivity().unregisterReceiver(downloadStartReceiver);
        }
        if (downloadCompleteReceiver != null) {
            getActivity().unregisterReceiver(downloadCompleteReceiver);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * page 0 is the emoji page, the only one where the delete key shows.
     */
    @Override
    public void onPageSelected(int position) {
        if (position == 0) {
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.GONE);
        }

        // Scrolls one tab past the new one when moving right and to the page's own index when
        // moving left, so the next tab is shown. E.g. from tab 1 to page 2 (tab 3) it scrolls to
        // 4; from tab 3 back to page 1 it scrolls to 1.
        if (selectedTab < position + 1) {
            tabList.smoothScrollToPosition(position + 2);
        } else {
            tabList.smoothScrollToPosition(position);
        }

        tabItemAdapter.setSelectedPosition(position + 1);
        highlightTab(selectedTab, position + 1);
        selectedTab = position + 1;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Each fixed tab goes into both adapters, so strip positions and pager pages stay aligned.
     */
    public void addTab(TabItem screen) {
        tabItemAdapter.addItem(screen);
        tabAdapter.addItem(screen);
    }


    public void setItems(List<TabItem> items, boolean isScreenFragment) {
        // A null or empty list leaves both adapters unchanged.
        if (items == null || items.isEmpty()) {
            return;
        }
        tabItemAdapter.addItems(items);
        tabAdapter.addItems(items);
    }

    /**
     * Keeps the emoji page and, when recent stickers are on, the recent page.
     */
    public void refreshTabs() {
        List<TabItem> screenFragments = tabAdapter.getItems();
        // The strip is emptied completely here; onProgressUpdate adds the bucket tabs and SETTINGS
        // back.
        tabItemAdapter.clear();
        Logger.debug(TAG, "viewPagerAdapter setItems ");
        tabAdapter.setItems(screenFragments.subList(0, AppConfig.recentStickersEnabled ? 2 : 1));
    }

    /**
     * The dialog cannot be dismissed by back or outside taps, so the user must choose Later or
     * Retry.
     */
    private void showRetryDialog(int titleId, final StickerBucket bucket) {
        if (getActivity() == null) return;
        AlertDialog.Builder builder = DialogUtils.createBuilder(getActivity());
        builder.setTitle(R.string.titel_zangi);
        builder.setMessage(titleId);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.later_txt, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Later writes the bucketRedownloadShown setting.
                getConfigurationService().putString(AppConfig.bucketRedownloadShown, String.valueOf(true));
            }
        });

        builder.setNegativeButton(R.string.retry_btn, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Retry downloads "<id>.zip" into "<id>" + user folder, e.g. bucket 7 gives folder
                // "7" + userFolder and file "7.zip".
                getStickerService().downloadBucket(bucket.getBucketId() + FileTypeUtils.getUserFolder(getActivity()), bucket.getBucketId() + ".zip", ""
                        , bucket.getBucketId(), getActivity(), null);
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        DialogUtils.styleDialog(alertDialog);
    }
}
