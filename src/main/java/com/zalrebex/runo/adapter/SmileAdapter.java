/*
 * Feeds a RecyclerView grid with smile images from a SmileProvider. Each cell is an ImageView
 * built in code that shows the drawable of its (resource id, text) pair. A tap calls the listener
 * with the cell's current adapter position, and the caller then reads the pair through getItem.
 */
package com.zalrebex.runo.adapter;

import android.app.Activity;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalrebex.runo.utils.DimenUtils;
import com.zalrebex.runo.utils.SmileProvider;

import java.util.List;

/**
 * Grid cells of the smile table; a tap reports the cell's position.
 */
public class SmileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Activity activity;
    private final List<Pair<Integer, String>> smiles;
    private SmileClickListener listener;

    public interface SmileClickListener {
        void onSmileSelected(int position);
    }

    public SmileAdapter(Activity activity, SmileProvider provider) {
        this.activity = activity;
        // The pairs are fetched once, so the grid does not follow later changes in the provider.
        this.smiles = provider.getSmiles();
    }

    public void setOnSmileClickListener(SmileClickListener listener) {
        this.listener = listener;
    }

    /**
     * The (drawable resource id, smile text) pair of a cell.
     */
    public Object getItem(int position) {
        return smiles.get(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int padding = DimenUtils.dpToPx(8);
        ImageView image = new ImageView(activity);
        // Cells fill their column's width and are 48dp high, with 8dp of padding around a
        // centered, scaled image.
        image.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DimenUtils.dpToPx(48)));
        image.setPadding(padding, padding, padding, padding);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // An empty subclass, because RecyclerView.ViewHolder is abstract; the holder only carries
        // the image view.
        return new RecyclerView.ViewHolder(image) {
        };
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        ((ImageView) holder.itemView).setImageResource(smiles.get(position).first);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The position is read at tap time rather than taken from the bind, and the
                    // listener is looked up then too, so it may be set after binding.
                    listener.onSmileSelected(holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return smiles.size();
    }
}
