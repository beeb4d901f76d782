/*
 * Shows one row per Album, labelled "Photo N", with a thumbnail loaded through GlideUtil. Each
 * row's edit and delete buttons carry their Album as a tag, so click handlers can find the item.
 * The image source depends on whether the album's local image file exists on disk. If it does, the
 * local path is used; if not, the thumbnail path or the full image path is used instead.
 */
package com.obtavia.enquiry.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtavia.enquiry.GlideUtil;
import com.obtavia.enquiry.R;
import com.obtavia.enquiry.model.Album;

import java.io.File;
import java.util.List;

public class CarouselSetUpAdapter extends ArrayAdapter<Album> {

    private final LayoutInflater layoutInflater;
    private List<Album> list;
    private Context context;

    public CarouselSetUpAdapter(Context context, LayoutInflater layoutInflater, List<Album> list) {
        super(context, R.layout.carousel_item, list);
        this.layoutInflater = layoutInflater;
        this.list = list;
        this.context = context;
    }

    /**
     * Count and items are read from this field. setList changes what the adapter reports, but not
     * the list ArrayAdapter was built with.
     */
    public List<Album> getList() {
        return list;
    }

    public void setList(List<Album> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Album getItem(int position) {
        return list.get(position);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A new row is inflated on every call and the recycled view is ignored. The holder is
        // built and then read back from the tag straight away.
        View rowview = layoutInflater.inflate(R.layout.carousel_item, parent, false);

            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.titleTv = rowview
                    .findViewById(R.id.message);
            viewHolder.editButton = rowview
                    .findViewById(R.id.edit);
            viewHolder.deleteButton = rowview
                    .findViewById(R.id.delete_video);
            viewHolder.thumbnailView = rowview.findViewById(R.id.thumbnaile_view);
            rowview.setTag(viewHolder);

            ViewHolder holder = (ViewHolder) rowview.getTag();

            Album album = list.get(position);

            // Positions are zero-based, so position 0 is labelled "Photo 1".
            holder.titleTv.setText("Photo " + (position + 1));

            holder.editButton.setTag(album);
            holder.deleteButton.setTag(album);

            loadImage(holder.thumbnailView, album);

        return rowview;
    }

    private void loadImage(ImageView imageView, Album album) {

        imageView.setVisibility(View.VISIBLE);

        String path;
        // Missing local file: prefer the thumbnail path, then the full image path. Existing file:
        // use the local path, or the image path if that is null or empty.
        if (!isPhotoExists(album)) {
            path = album.getThumbnailPath();
            if (path == null) {
                path = album.getImagePath();
            }
        } else {
            path = album.getAlbumLocalImagePath();
            if (path == null || path.length() == 0) {
                path = album.getImagePath();
            }
        }


        Log.d("IMAGE: ", String.valueOf(path));
        // The same grey colour resource is passed for both of the last two arguments.
        GlideUtil.loadImage(context, path, imageView, R.color.grey, R.color.grey);

    }


    /**
     * A null local path makes new File(null) throw a NullPointerException. It is caught, printed,
     * and the method returns false, so the remote paths are used.
     */
    public boolean isPhotoExists(Album item) {
        String photPath = item.getAlbumLocalImagePath();
        try {
            File file = new File(photPath);
            if (file.exists()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    static class ViewHolder {
        private TextView titleTv;
        private Button editButton;
        private Button deleteButton;
        private ImageView thumbnailView;
    }

}
