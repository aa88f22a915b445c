/*
 * Backs a grid of album photos for an Activity, keeping its own copy of the list and rebinding
 * each cell in getView. Callers change the list through the add, remove, replace and clear
 * methods, each of which redraws the grid. Selection lives in a position-keyed map that getView
 * reads, the click handler toggles, and getSelectionMap hands out. Callers hear about taps through
 * two optional actions.
 */
package com.lorrato.mgbottle.ui.more.album;

import android.app.Activity;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.core.FurtherAction;
import com.lorrato.mgbottle.helpers.URLHelper;
import com.lorrato.mgbottle.models.DiscoveredPhoto;

import java.util.ArrayList;
import java.util.List;

/**
 * The album grid. A photo with an empty photoURL is the "add a picture" tile. With checkboxes
 * shown, a tap toggles the photo's selection, kept by adapter position (only selected positions
 * are in the map).
 */
public class AlbumPhotoAdapter extends BaseAdapter {
    private Activity activity;
    private ArrayList<DiscoveredPhoto> photos = new ArrayList<>();
    /**
     * Keys are adapter positions, and inserts or removals do not adjust them, so after such an
     * edit the map still refers to the old positions.
     */
    private SparseBooleanArray selectionMap = new SparseBooleanArray();
    private boolean showCheckBox = false;
    /**
     * Either action may be null; each is checked before use.
     */
    private FurtherAction onSelectChangedAction;
    private FurtherAction tapAddPictureAction;

    /**
     * The given list is copied, so later changes to it do not reach the grid; a null list gives an
     * empty grid.
     */
    public AlbumPhotoAdapter(Activity activity, List<DiscoveredPhoto> photos) {
        this.activity = activity;
        if (photos != null) this.photos.addAll(photos);
    }

    public void setOnSelectChangedAction(FurtherAction action) {
        onSelectChangedAction = action;
    }

    public void setTapAddPictureAction(FurtherAction action) {
        tapAddPictureAction = action;
    }

    public void clear() {
        photos.clear();
        notifyDataSetChanged();
    }

    public void add(DiscoveredPhoto photo) {
        photos.add(photo);
        notifyDataSetChanged();
    }

    public void add(int index, DiscoveredPhoto photo) {
        photos.add(index, photo);
        notifyDataSetChanged();
    }

    public void addAll(List<DiscoveredPhoto> list) {
        photos.addAll(list);
        notifyDataSetChanged();
    }

    public void remove(DiscoveredPhoto photo) {
        // Removes the first photo that DiscoveredPhoto's equals matches, if there is one.
        photos.remove(photo);
        notifyDataSetChanged();
    }

    public void replace(ArrayList<DiscoveredPhoto> list) {
        // Copies the list, so the caller's list stays independent of the adapter.
        photos = new ArrayList<>(list);
        notifyDataSetChanged();
    }

    /**
     * A copy of the photos in adapter order.
     */
    public ArrayList<DiscoveredPhoto> getAll() {
        return new ArrayList<>(photos);
    }

    /**
     * Does not redraw; the checkboxes change only on the next notifyDataSetChanged.
     */
    public void showCheckBox(boolean show) {
        showCheckBox = show;
    }

    public int getSelectedCount() {
        // Equals the number of selected photos, because deselected positions are deleted rather
        // than set to false.
        return selectionMap.size();
    }

    public SparseBooleanArray getSelectionMap() {
        // The live map, not a copy; every stored value is true.
        return selectionMap;
    }

    public void clearSelectionMap() {
        // Does not redraw the grid either.
        selectionMap.clear();
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public DiscoveredPhoto getItem(int position) {
        return photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so an item's ID changes when items move.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled cell is reused otherwise, so each branch below resets every view it
            // touches to avoid stale state from the last photo.
            convertView = activity.getLayoutInflater().inflate(R.layout.album_layout_photo_item, parent, false);
        }
        ImageView imgPhoto = convertView.findViewById(R.id.img_photo);
        TextView tvAdd = convertView.findViewById(R.id.tv_add);
        CheckBox cbxSelect = convertView.findViewById(R.id.cbx_select);

        final DiscoveredPhoto photo = getItem(position);
        final boolean isAddTile = TextUtils.isEmpty(photo.photoURL);
        if (isAddTile) {
            // Cancels any pending load into the recycled ImageView, so an earlier photo cannot
            // land on the add tile.
            Glide.with(activity).clear(imgPhoto);
            imgPhoto.setImageDrawable(null);
            tvAdd.setVisibility(View.VISIBLE);
            cbxSelect.setVisibility(View.GONE);
        } else {
            tvAdd.setVisibility(View.GONE);
            Glide.with(activity)
                    .load(URLHelper.imageURL(photo.photoURL, URLHelper.ImageSize.ThumbNormal))
                    .apply(new RequestOptions().centerCrop())
                    .into(imgPhoto);
            cbxSelect.setVisibility(showCheckBox ? View.VISIBLE : View.GONE);
            // SparseBooleanArray.get returns false for positions not in the map.
            cbxSelect.setChecked(selectionMap.get(position));
        }

        // A new listener is set on each bind, capturing this position and tile kind.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAddTile) {
                    if (tapAddPictureAction != null) tapAddPictureAction.execute();
                } else if (showCheckBox) {
                    // Deselecting deletes the key instead of storing false, which keeps size()
                    // equal to the selected count.
                    if (selectionMap.get(position)) {
                        selectionMap.delete(position);
                    } else {
                        selectionMap.put(position, true);
                    }
                    // Redraws so that the checkbox shows the new state.
                    notifyDataSetChanged();
                    if (onSelectChangedAction != null) onSelectChangedAction.execute();
                }
            }
        });
        return convertView;
    }
}
