/*
 * A compound list-item view that inflates one layout holding an image panel, a video panel and an
 * enquiry-submit panel, and shows one panel at a time. Callers drive it from outside. They reach
 * the image holder, the reload button and the progress widgets through getters, toggle the
 * circular progress with setStatus and setProgress, and switch panels with isVideoView or
 * isEnquiryView. A tap on the reload button goes to a single registered listener together with
 * this view, so the listener can read the stored position. For videos, a thumbnail is built from a
 * file path and shown in the video panel.
 */
package com.obtavia.enquiry.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.obtavia.enquiry.R;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

public class CustomImageReloadView extends RelativeLayout implements View.OnClickListener {
    LayoutInflater mInflater;
    private TouchImageView imageView;
    private ImageButton clickBtn;
    private ProgressBar progress;
    private CircularProgressBar circularProgressBar;
    private ImageView videoImage;
    OnRefreshClickListener myListen;
    public RequestManager requestManager;
    private RelativeLayout imageLayout, videoLayout, enquirySubmitLayout;
    /**
     * Index kept for callers; nothing in this class reads it, and it only travels with the view
     * into the click callback.
     */
    private int position;

    public CustomImageReloadView(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
        init();
    }

    public void init() {
        // attachToRoot is true, so the inflated children become children of this RelativeLayout
        // and the findViewById calls below search them.
        mInflater.inflate(R.layout.custom_image_download, this, true);
        imageView = (TouchImageView) findViewById(R.id.custom_image_view);
        clickBtn = (ImageButton) findViewById(R.id.reload);
        progress = (ProgressBar) findViewById(R.id.load_progress);
        circularProgressBar = (CircularProgressBar) findViewById(R.id.circular_progress_bar);
        imageLayout = (RelativeLayout) findViewById(R.id.image_view_layout);
        videoLayout = (RelativeLayout) findViewById(R.id.video_view_layout);
        enquirySubmitLayout = (RelativeLayout) findViewById(R.id.enquiry_submit_layout);
        videoImage= (ImageView) findViewById(R.id.video_view);
        // Only the reload button is wired; the other widgets change only through the setters
        // below.
        clickBtn.setOnClickListener(this);
    }



    public TouchImageView getImageHolder() {
        return this.imageView;
    }

    public ImageButton getClickBtn() {
        return this.clickBtn;
    }

    public ProgressBar getProgress() {
        return this.progress;
    }

    public CircularProgressBar getCircularProgressBar() {
        return this.circularProgressBar;
    }

    @Override
    public void onClick(View view) {
        // Passes this whole view rather than the button, so the receiver can call getPosition or
        // getProgress on the item that was tapped.
        myListen.onClickListen(this);
    }

    /**
     * Shares its field with setMyListen, so whichever is called last decides who receives reload
     * taps.
     */
    public void setOnClick(OnRefreshClickListener onClick) {
        this.myListen = onClick;
    }

    public interface OnRefreshClickListener {
        void onClickListen(View v);
    }

    public OnRefreshClickListener getMyListen() {
        return myListen;
    }

    public void setMyListen(OnRefreshClickListener myListen) {
        this.myListen = myListen;
    }

    public int getPosition() {
        return this.position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * The sense is inverted: true hides the circular bar and false shows it.
     */
    public void setStatus(boolean status) {
        if (status) {
            this.circularProgressBar.setVisibility(View.GONE);
        } else {
            this.circularProgressBar.setVisibility(View.VISIBLE);
        }
    }

    public void setProgress(double progress) {
        // The double is narrowed to float, the type CircularProgressBar.setProgress takes.
        this.circularProgressBar.setProgress((float) progress);
    }

    public RequestManager getRequestManager() {
        return requestManager;
    }

    public void setRequestManager(RequestManager requestManager) {
        this.requestManager = requestManager;
    }

    /**
     * Passing false does more than hide the video panel: it shows the image panel and hides the
     * enquiry panel, the same result as isEnquiryView(false).
     */
    public void isVideoView(boolean isVideo){
        if(isVideo){
            videoLayout.setVisibility(View.VISIBLE);
            enquirySubmitLayout.setVisibility(View.GONE);
            imageLayout.setVisibility(View.GONE);
        }else{
            videoLayout.setVisibility(View.GONE);
            enquirySubmitLayout.setVisibility(View.GONE);
            imageLayout.setVisibility(View.VISIBLE);
        }
    }

    public void isEnquiryView(boolean isEnquiry){
        if(isEnquiry){
            videoLayout.setVisibility(View.GONE);
            enquirySubmitLayout.setVisibility(View.VISIBLE);
            imageLayout.setVisibility(View.GONE);
        }else{
            videoLayout.setVisibility(View.GONE);
            enquirySubmitLayout.setVisibility(View.GONE);
            imageLayout.setVisibility(View.VISIBLE);
        }
    }

    public void setThumbnailImageWitPath(String path){
        // FULL_SCREEN_KIND asks ThumbnailUtils for a large frame rather than a micro thumbnail;
        // the frame is decoded synchronously on the calling thread before Glide displays it.
        Bitmap bMap = createThumbnailFromPath(path, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
        Glide.with(this).load(bMap).into(videoImage);
    }

    public Bitmap createThumbnailFromPath(String filePath, int type) {
        return ThumbnailUtils.createVideoThumbnail(filePath, type);
    }
    public RelativeLayout getVideoLayout(){
        return videoLayout;
    }
}
