/*
 * Resolves an album id from the intent or, failing that, from the stored school's enquiry album.
 * It reads that album's rows from the local database and hands them to a ViewPager. The inner
 * adapter creates each page as a CustomImageReloadView on demand. loadPage picks the best
 * available path for the page's album row and loads it with Glide, setting the page's status and
 * reload button from Glide's callbacks. The albums list is filled once in onCreate and then shared
 * by the adapter's count and by loadPage.
 */
package com.obtavia.enquiry.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.obtavia.enquiry.EnquiryPreferences;
import com.obtavia.enquiry.R;
import com.obtavia.enquiry.model.Album;
import com.obtavia.enquiry.model.School;
import com.obtavia.enquiry.ui.CustomImageReloadView;
import com.obtavia.enquiry.util.DBUtil;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen album viewer: one zoomable page per local Album row of the "albumId" extra, or of
 * the current branch's album when the extra is missing. A page that fails to load shows a reload
 * button.
 */
public class CarouselActivity extends AppCompatActivity {

    ViewPager viewPager;
    /**
     * Starts as an empty list rather than null, so a missing album id or a database error gives a
     * pager with zero pages and shows the empty view.
     */
    List<Album> albums = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carousel);
        DBUtil.updateDatabaseHelper(getApplicationContext());

        String albumId = getIntent().getStringExtra("albumId");
        try {
            // A null id and an empty id both count as missing.
            if (albumId == null || albumId.length() == 0) {
                School school = DBUtil.getSchoolFromDB(new EnquiryPreferences(this).getSchoolID());
                // With no stored school, albumId stays empty and no rows are read.
                if (school != null)
                    albumId = school.getEnquiryAlbumId();
            }
            if (albumId != null && albumId.length() > 0)
                albums = DBUtil.getAlbumForGivenId(albumId);
        } catch (SQLException e) {
            // On failure albums keeps its initial empty list, so the screen shows the empty view
            // instead of crashing.
            e.printStackTrace();
        }

        TextView emptyView = findViewById(R.id.carousel_empty);
        emptyView.setVisibility(albums.isEmpty() ? View.VISIBLE : View.GONE);
        viewPager = findViewById(R.id.carousel_pager);
        viewPager.setAdapter(new AlbumPagerAdapter());
    }

    /**
     * The local copy is used when the file is still on this device, otherwise the full image, then
     * the thumbnail.
     */
    private String imagePath(Album album) {
        String local = album.getAlbumLocalImagePath();
        // exists() skips a stored local path whose file has since been deleted from the device.
        if (local != null && local.length() > 0 && new File(local).exists())
            return local;
        // Only a path longer than five characters is used; anything shorter, including empty,
        // falls through to the thumbnail path.
        if (album.getImagePath() != null && album.getImagePath().length() > 5)
            return album.getImagePath();
        return album.getThumbnailPath();
    }

    private void loadPage(final CustomImageReloadView page) {
        // The page is marked as not loaded and its reload button hidden before the request; both
        // Glide callbacks set the status back, and only a failure shows the button.
        page.setStatus(false);
        page.getClickBtn().setVisibility(View.GONE);
        Glide.with(this)
                .load(imagePath(albums.get(page.getPosition())))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        page.setStatus(true);
                        page.getClickBtn().setVisibility(View.VISIBLE);
                        // Returning false lets Glide go on with its normal failure handling of the
                        // target instead of treating the event as consumed.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        page.setStatus(true);
                        return false;
                    }
                })
                .into(page.getImageHolder());
    }

    private class AlbumPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return albums.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // instantiateItem returns the page view itself as the key, so comparing identity is
            // enough.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            CustomImageReloadView page = new CustomImageReloadView(CarouselActivity.this);
            // The stored position is how loadPage finds this page's album row again, including on
            // a reload click.
            page.setPosition(position);
            page.isVideoView(false);
            page.setOnClick(new CustomImageReloadView.OnRefreshClickListener() {
                @Override
                public void onClickListen(View v) {
                    // The cast relies on the clicked view being the page itself, so a reload
                    // reuses the page's stored position.
                    loadPage((CustomImageReloadView) v);
                }
            });
            container.addView(page);
            // Loading starts as soon as the page is added, so the off-screen pages the ViewPager
            // keeps around also start loading.
            loadPage(page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // The page was added in instantiateItem and is removed from the same container here.
            container.removeView((View) object);
        }
    }
}
