/*
 * Keeps the ordered list of tab items and draws each one as a small TextView with an icon above
 * its label. The tab at selectedPosition gets a different background. Callers append tabs with
 * addItem or addItems, and clear drops the BUCKET and SETTINGS tabs so that a new bucket list can
 * be appended. All tabs share the one click listener passed in. Each TabViewHolder records the
 * type of the item last bound to it, so code that holds the holder can tell the tabs apart.
 */
package com.zalrebex.runo.screens.sms;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrebex.runo.R;
import com.zalrebex.runo.screens.sms.tabs.base.TabItem;
import com.zalrebex.runo.screens.sms.tabs.items.StickerTabItem;
import com.zalrebex.runo.screens.sms.tabs.items.TabType;
import com.zalrebex.runo.utils.DimenUtils;
import com.zalrebex.zangi.core.d.FileTypeUtils;
import com.zalrebex.zangi.core.http.FilePaths;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The tab strip of the smile and sticker panel. It always starts with the sticker market tab,
 * which has no page, so tab n shows page n - 1.
 */
public class TabAdapter extends RecyclerView.Adapter<TabAdapter.TabViewHolder> {

    private final Context context;
    private final View.OnClickListener clickListener;
    private final List<TabItem> items = new ArrayList<>();
    /**
     * Starts at 1, the first tab after the market tab, which by the class rule shows page 0.
     */
    private int selectedPosition = 1;

    public TabAdapter(Context context, View.OnClickListener clickListener) {
        this.context = context;
        this.clickListener = clickListener;
        // The market tab is neither BUCKET nor SETTINGS, so clear keeps it, and items are only
        // ever appended after it: index 0 is always the market tab.
        items.add(new StickerTabItem(TabType.MARKET));
    }

    public void setSelectedPosition(int position) {
        // Only stores the index; the highlight moves when the tabs are next bound, e.g. after a
        // notifyDataSetChanged from one of the other methods or from the caller.
        selectedPosition = position;
    }

    public void addItem(TabItem item) {
        items.add(item);
        // notifyDataSetChanged rebinds every tab, which also redraws the highlight.
        notifyDataSetChanged();
    }

    public void addItems(List<TabItem> newItems) {
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    /**
     * Removes the bucket and settings tabs; the market, smile and recent tabs stay.
     */
    public void clear() {
        // Iterator.remove is used because removing from the list inside a for-each loop would
        // throw ConcurrentModificationException.
        Iterator<TabItem> iterator = items.iterator();
        while (iterator.hasNext()) {
            TabType type = iterator.next().getType();
            if (type == TabType.BUCKET || type == TabType.SETTINGS) {
                iterator.remove();
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public TabViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int padding = DimenUtils.dpToPx(4);
        TextView tab = new TextView(context);
        // Every tab has a fixed 56x48dp cell whatever its content, so the strip scrolls evenly.
        tab.setLayoutParams(new RecyclerView.LayoutParams(DimenUtils.dpToPx(56), DimenUtils.dpToPx(48)));
        tab.setPadding(padding, padding, padding, padding);
        tab.setGravity(Gravity.CENTER);
        tab.setTextSize(10);
        // The listener is attached once per created view and serves every item later bound to it.
        tab.setOnClickListener(clickListener);
        return new TabViewHolder(tab);
    }

    @Override
    public void onBindViewHolder(TabViewHolder holder, int position) {
        TabItem item = items.get(position);
        // Set before the switch on every bind, so a recycled holder never reports the type of a
        // tab it showed earlier.
        holder.type = item.getType();
        TextView tab = (TextView) holder.itemView;
        switch (item.getType()) {
            case MARKET:
                tab.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.sticker_market_tab, 0, 0);
                tab.setText(R.string.word_stickers);
                break;
            case EMOJI:
                tab.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.emoji_tab, 0, 0);
                tab.setText(R.string.word_smile);
                break;
            case RECENT:
                tab.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.recent_stickers_tab, 0, 0);
                tab.setText(R.string.word_recent);
                break;
            case SETTINGS:
                tab.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.sticker_settings_tab, 0, 0);
                tab.setText(R.string.more_settings);
                break;
            case BUCKET:
                // A BUCKET item must be a StickerTabItem, or this cast throws ClassCastException.
                long bucketId = ((StickerTabItem) item).getBucket().getBucketId();
                // The path joins STICKERS_PATH, the bucket id, the user folder and "/icon.png"
                // with no separators added, so any separator between the first three parts must
                // come from those values.
                BitmapDrawable icon = new BitmapDrawable(context.getResources(), BitmapFactory.decodeFile(FilePaths.STICKERS_PATH + bucketId + FileTypeUtils.getUserFolder(context) + "/icon.png"));
                // setCompoundDrawables, unlike the WithIntrinsicBounds variant used above, draws
                // with the drawable's bounds as given, so the bounds must be set here: a 36dp
                // square.
                icon.setBounds(0, 0, DimenUtils.dpToPx(36), DimenUtils.dpToPx(36));
                tab.setCompoundDrawables(null, icon, null, null);
                // Bucket tabs show only the icon, and clearing the text stops a recycled tab from
                // keeping an earlier label.
                tab.setText(null);
                break;
            default:
                break;
        }
        // One of the two backgrounds is set on every bind, so a recycled view never keeps an old
        // highlight.
        holder.setTabBackground(position == selectedPosition ? R.drawable.conversation_tab_selected_background
                : R.drawable.conversation_tab_unselected_background);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class TabViewHolder extends RecyclerView.ViewHolder {
        private TabType type;

        TabViewHolder(View itemView) {
            super(itemView);
        }

        public TabType getType() {
            return type;
        }

        public View getTabView() {
            return itemView;
        }

        public void setTabBackground(int drawableRes) {
            itemView.setBackgroundResource(drawableRes);
        }
    }
}
