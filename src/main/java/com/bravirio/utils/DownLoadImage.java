/*
 * Loads one image off the UI thread and shows it in an ImageView only if the view still waits for
 * that URL. The caller sets the view's tag to the URL before calling execute. onPostExecute then
 * compares the tag with the URL kept by doInBackground, so a reused list row never shows a picture
 * meant for another row.
 */
package com.bravirio.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.zzr360.jxapp.R;

public class DownLoadImage extends AsyncTask<String, Void, Bitmap> {
    private static final String LOG_TAG = "DownLoadImage";
    private ImageView imageView;
    private String imageUrl;
    private Context context;
    /**
     * Fallback drawable shown when loading fails. The two-argument constructor leaves it at 0,
     * which selects the built-in default picture.
     */
    private int defaultimg;

    
    public DownLoadImage(ImageView imageView, Context context) {
        this.imageView = imageView;
        this.context = context;
        
    }
    
    public DownLoadImage(ImageView imageView, Context context, int bg) {
        this.imageView = imageView;
        this.context = context;
        this.defaultimg = bg;
    }
    @Override
    protected Bitmap doInBackground(String... params) {
        imageUrl = params[0];
        Bitmap tmpBitmap = null;
        try {
            // Memory cache, then file cache, then the server; a hit is copied into the faster
            // caches, so the next load stops at the memory cache.
            tmpBitmap = DownloadUtils.downImgBitmap(context, imageUrl);
        } catch (OutOfMemoryError ex) {
            Log.w(LOG_TAG, "OutOfMemoryError:", ex);
        } catch (Exception ex) {
            Log.w(LOG_TAG, "Exception:", ex);
        }
        // Any error, including running out of memory, ends as null, and onPostExecute treats null
        // as a failed load.
        return tmpBitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        if(bitmap!=null){
            imageView.clearAnimation();
            //可能滑动过快造成bitmap与imageview对不上
            if (imageView.getTag() != null && imageView.getTag().equals(imageUrl)) {  
                imageView.setImageBitmap(bitmap);
            }  
        }
        else if (imageUrl.equals(imageView.getTag())) {
            if(defaultimg>0){
                imageView.setImageResource(defaultimg);
            }else{
                imageView.setImageResource(R.drawable.face3);
            }

        }
      
    }
}
