/*
 * Queries the MediaStore files table for images and videos when the view is built and wraps each
 * row's file path in a PhotoEntry or a VideoEntry. The grid adapter binds cells from that list,
 * marks selected items with the cell background, and loads thumbnails on the main executor. A
 * thumbnail that arrives after its cell has been rebound to another item is dropped. Selection
 * lives in an insertion-ordered set that the MediaSelection methods expose to the chat. Each
 * change is reported through GalleryCallbacks as a fresh list.
 */
package com.zalrebex.runo.screens.sms.gallery;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalrebex.runo.R;
import com.zalrebex.runo.callbacks.MediaSelection;
import com.zalrebex.runo.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.runo.screens.sms.gallery.model.VideoEntry;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.utils.GalleryItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Bottom panel with the device's photos and videos, newest first, three to a row. Tapping a cell
 * selects or unselects it; the selection is what the chat sends.
 */
public class GalleryFragment extends Fragment implements MediaSelection {

    private static final int COLUMNS = 3;

    private final List<GalleryItem> items = new ArrayList<>();
    /**
     * A LinkedHashSet keeps tap order, so getSelectedItems and the callback lists list items in
     * the order they were picked.
     */
    private final Set<GalleryItem> selected = new LinkedHashSet<>();
    private GalleryCallbacks callbacks;
    private GalleryAdapter adapter;

    /**
     * What the gallery tells the chat.
     */
    public interface GalleryCallbacks {
        void onSelectionChanged(List<GalleryItem> selected);

        /**
         * false asks the chat to close its button row when it comes back.
         */
        void setPendingClose(boolean pendingClose);
    }

    public void setCallbacks(GalleryCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(getContext());
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), COLUMNS));
        adapter = new GalleryAdapter();
        recyclerView.setAdapter(adapter);
        loadItems();
        return recyclerView;
    }

    private void loadItems() {
        // Cleared first so that a repeated load does not duplicate the cells.
        items.clear();
        String[] projection = {MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.MEDIA_TYPE};
        // The two media types are bound as selection arguments filling the two placeholders.
        String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + " IN (?, ?)";
        String[] args = {String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE), String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)};
        // Rows come newest first by DATE_ADDED from the "external" volume. Try-with-resources
        // closes the cursor, and a null cursor is allowed here because the loop checks it.
        try (Cursor cursor = getContext().getContentResolver().query(MediaStore.Files.getContentUri("external"), projection, selection, args,
                MediaStore.Files.FileColumns.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                // Column 0 is DATA (the file path) and column 1 is MEDIA_TYPE, in projection
                // order.
                String path = cursor.getString(0);
                // Any row that is not a video becomes a photo, which the selection limits to
                // images.
                if (cursor.getInt(1) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                    items.add(new VideoEntry(path));
                } else {
                    items.add(new PhotoEntry(path));
                }
            }
        } catch (SecurityException e) {
            // Without the media permission the panel stays empty.
        }
        // adapter is set in onCreateView before this call, so it is never null here.
        adapter.notifyDataSetChanged();
    }

    @Override
    public int getSelectedCount() {
        return selected.size();
    }

    @Override
    public Collection<GalleryItem> getSelectedItems() {
        // Returns the live set, not a copy, so later taps show through the returned collection.
        return selected;
    }

    @Override
    public void clearSelection() {
        selected.clear();
        // The selection can be cleared before the view exists, when adapter is still null.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (callbacks != null) {
            // Reports an empty list, the same as a toggle that leaves nothing selected.
            callbacks.onSelectionChanged(new ArrayList<GalleryItem>());
        }
    }

    private void toggle(GalleryItem item) {
        // remove returns false when the item was not selected, so a single call both tests for the
        // item and unselects it.
        if (!selected.remove(item)) {
            selected.add(item);
        }
        adapter.notifyDataSetChanged();
        if (callbacks != null) {
            // A copy is passed, so the list the chat holds does not change with later taps.
            callbacks.onSelectionChanged(new ArrayList<>(selected));
        }
    }

    private static Bitmap thumbnail(GalleryItem item, int size) {
        if (item instanceof VideoEntry) {
            // Videos use the platform's mini thumbnail; size is not used for them.
            return ThumbnailUtils.createVideoThumbnail(((VideoEntry) item).path, MediaStore.Images.Thumbnails.MINI_KIND);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the dimensions into options and loads no pixels.
        options.inJustDecodeBounds = true;
        String path = ((PhotoEntry) item).path;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // Doubles the sample size while both halved sides stay at least size. A 4000x3000 photo
        // for a 360-pixel cell gets 8 (decoded at 500x375), since 16 would give 250x187.
        while (options.outWidth / (options.inSampleSize * 2) >= size && options.outHeight / (options.inSampleSize * 2) >= size) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    private class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Before the grid is measured its width is 0, so the screen width is split instead.
            int size = parent.getMeasuredWidth() > 0 ? parent.getMeasuredWidth() / COLUMNS : getResources().getDisplayMetrics().widthPixels / COLUMNS;
            ImageView image = new ImageView(parent.getContext());
            image.setLayoutParams(new RecyclerView.LayoutParams(size, size));
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setPadding(2, 2, 2, 2);
            return new RecyclerView.ViewHolder(image) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final GalleryItem item = items.get(position);
            final ImageView image = (ImageView) holder.itemView;
            // The cell size comes from the layout params set in onCreateViewHolder, so it is known
            // even before the cell is laid out.
            final int size = image.getLayoutParams().width;
            // The tag records which item the cell shows now; the thumbnail task checks it on
            // arrival.
            image.setTag(item);
            // The old bitmap is cleared so a recycled cell does not show the previous item while
            // its thumbnail loads.
            image.setImageDrawable(null);
            // Resource 0 removes the background from an unselected cell.
            image.setBackgroundResource(selected.contains(item) ? R.color.gallery_selected_color : 0);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggle(item);
                }
            });
            ZangiApplication.getMainExecutorService().execute(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap = thumbnail(item, size);
                    // post runs setImageBitmap on the UI thread, which owns the view.
                    image.post(new Runnable() {
                        @Override
                        public void run() {
                            // The identity check drops a thumbnail when the cell was rebound to
                            // another item while it loaded.
                            if (image.getTag() == item) {
                                image.setImageBitmap(bitmap);
                            }
                        }
                    });
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
