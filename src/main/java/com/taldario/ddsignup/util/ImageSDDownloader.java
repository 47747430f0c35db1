/*
 * Keeps images for URLs as files in one directory under the app's system directory and shows them
 * in ImageViews. The constructor lists the files already there into mFileNameSet. downloadAsync
 * first asks getLocalBitMap for a stored copy; on a miss it starts a BitmapDownloaderTask, whose
 * placeholder DownloadedDrawable marks which task currently owns the view. The task downloads and
 * saves the image through getBitmap on a worker thread and records the name in the shared set. In
 * onPostExecute it sets the image only if the view still points at that task; an optional callback
 * receives each bitmap with its view.
 */
package com.taldario.ddsignup.util;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.taldario.ddsignup.R;
import com.taldario.ddsignup.activity.BaseActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Image loader that caches downloaded bitmaps in a directory on the SD card
 * and loads them asynchronously into ImageViews.
 */

public class ImageSDDownloader {


    /**
     * Set through readBitMapFromLocal; it picks the branch of downloadAsync used for a stored hit,
     * and the two branches differ in whether the callback runs after or before the bitmap is set.
     */
    private boolean noWeakReferenceBmp;
    private File mDirectory;
    private BaseActivity activity;
    private String path;


    public ImageSDDownloader(BaseActivity _activity,String _path){
        path = Tools.getSysDir(_activity) + _path;
        noWeakReferenceBmp = false;
        activity=_activity;
        mDirectory = new File(path);
        // Any exception while creating or listing the directory is printed and swallowed, leaving
        // mFileNameSet with whatever names were added before it.
        try{
            if (!mDirectory.exists()) {
                mDirectory.mkdirs();
            }
            else{
                String[]	filesNameList = mDirectory.list();
                for(String _fileName:filesNameList){
                    mFileNameSet.add( _fileName );
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Field initializers run before the constructor body, so the set already exists when the
     * constructor fills it, even though it is declared below. It is synchronized because getBitmap
     * adds to it on the task's worker thread while getLocalBitMap reads it from downloadAsync.
     */
    public Set<String> mFileNameSet = Collections.synchronizedSet(new HashSet<String>());

    public void downloadAsync(String url,ImageView imageView){
        downloadAsync(url,imageView,null);
    }

    public void downloadAsync(String url,final ImageView imageView,final IdownloadAsyncCallBack DownloadAsyncCallBack){

        // A null result means the name is not in mFileNameSet or the file could not be read;
        // either way a download is started.
        final Bitmap bitmap = getLocalBitMap(url);
        if(noWeakReferenceBmp){
            //进行强引用
            if(bitmap != null){
                imageView.setImageBitmap(bitmap);
                if(DownloadAsyncCallBack != null){
                    DownloadAsyncCallBack.getCallBackImage(bitmap,imageView);
                }
            }
            else{
                // Skips the download when the view already has a pending task for this same URL; a
                // pending task for another URL is cancelled first.
                if (cancelPotentialDownload(url, imageView)) {
                    BitmapDownloaderTask task = new BitmapDownloaderTask(imageView,DownloadAsyncCallBack);
                    // The placeholder goes on the view before execute, so cancelPotentialDownload
                    // and onPostExecute can find this task through the view; url is set so later
                    // requests for the view can be compared against it.
                    DownloadedDrawable downloadedDrawable = new DownloadedDrawable(task);
                    imageView.setImageDrawable(downloadedDrawable);
                    task.url = url;
                    task.execute(url);
                }
            }
        }
        else{
            //进行弱引用
            if(bitmap != null){
                // Unlike the strong branch, the callback here runs before setImageBitmap, so it
                // sees the view still showing its previous drawable.
                WeakReference<ImageView> imageViewReference = new WeakReference<ImageView>(imageView);
                if (imageViewReference != null) {
                    ImageView wImageView = imageViewReference.get();
                    if (wImageView != null) {
                        if(DownloadAsyncCallBack != null){
                            DownloadAsyncCallBack.getCallBackImage(bitmap,wImageView);
                        }
                        wImageView.setImageBitmap(bitmap);
                    }
                }
            }
            else{
                if (cancelPotentialDownload(url, imageView)) {
                    BitmapDownloaderTask task = new BitmapDownloaderTask(imageView,DownloadAsyncCallBack);
                    DownloadedDrawable downloadedDrawable = new DownloadedDrawable(task);
                    imageView.setImageDrawable(downloadedDrawable);
                    task.url = url;
                    task.execute(url);
                }
            }
        }

    }

    /*
     * 设置是否以强引用方式显示位图
     */
    public void readBitMapFromLocal(boolean flag){
        noWeakReferenceBmp = flag;
    }

    /**
     * Placeholder that lets a view point at its current download. The task is held weakly, so a
     * collected task reads as null and the view is then treated as having no download.
     */
    static class DownloadedDrawable extends ColorDrawable {
        private final WeakReference<BitmapDownloaderTask> bitmapDownloaderTaskReference;
        public DownloadedDrawable(BitmapDownloaderTask bitmapDownloaderTask) {
            bitmapDownloaderTaskReference =
                    new WeakReference<BitmapDownloaderTask>(bitmapDownloaderTask);
        }

        public BitmapDownloaderTask getBitmapDownloaderTask() {
            return bitmapDownloaderTaskReference.get();
        }
    }


    /**
     * Example: a view waiting on URL A and asked for A returns false, and nothing new starts.
     * Asked for B, the A task is cancelled and true is returned so a task for B can start. A view
     * without a DownloadedDrawable returns true.
     */
    private static boolean cancelPotentialDownload(String url, ImageView imageView) {
        BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
        if (bitmapDownloaderTask != null) {
            String bitmapUrl = bitmapDownloaderTask.url;
            if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) {
                bitmapDownloaderTask.cancel(true);
            } else {
                // The same URL is already being downloaded.
                return false;
            }
        }
        return true;
    }

    private static BitmapDownloaderTask getBitmapDownloaderTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof DownloadedDrawable) {
                DownloadedDrawable downloadedDrawable = (DownloadedDrawable)drawable;
                return downloadedDrawable.getBitmapDownloaderTask();
            }
        }
        return null;
    }








    class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {
        private String url;
        private final WeakReference<ImageView> imageViewReference;
        IdownloadAsyncCallBack DownloadAsyncCallBack ;

        public BitmapDownloaderTask(ImageView imageView,IdownloadAsyncCallBack _DownloadAsyncCallBack) {
            imageViewReference = new WeakReference<ImageView>(imageView);
            DownloadAsyncCallBack = _DownloadAsyncCallBack;
        }


        @Override
        protected Bitmap doInBackground(String... params) {
            return getBitmap(params[0]);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled task's result is dropped and handled as a failed download.
            if (isCancelled()) {
                bitmap = null;
            }

            if (imageViewReference != null) {
                ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
                    // Change bitmap only if this process is still associated with it
                    if (this == bitmapDownloaderTask) {
                        // A null bitmap sets R.drawable.none as the background, while the
                        // placeholder drawable stays as the image.
                        if(bitmap == null ){
                            imageView.setBackgroundResource(R.drawable.none);
                        }else{
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                    // The callback runs whenever the view is still alive, even when this task is
                    // no longer the view's current one and even with a null bitmap.
                    if(DownloadAsyncCallBack != null){
                        DownloadAsyncCallBack.getCallBackImage(bitmap,imageView);
                    }
                }
            }

        }
    }

    /**
     * Runs on the worker thread. It saves under the name Tools.getImageName derives from the URL
     * and records that name, so later getLocalBitMap calls read the file instead of the network.
     */
    private Bitmap getBitmap(String url) {
        String bmpName = Tools.getImageName(url);
        Bitmap bmp = Tools.downloadBitmap( url, path, bmpName);
        Tools.saveBitmap(activity ,path, bmpName, bmp);
        mFileNameSet.add(bmpName);
        return bmp;
    }

    private Bitmap getLocalBitMap(String url){
        String bmpName = Tools.getImageName(url);
        Bitmap bitmap = null;
        // Disk is read only for names in the set, so a file written into the directory by other
        // code after construction is not found here.
        if(mFileNameSet.contains(bmpName)){
            File file = new File(path, bmpName);
            bitmap = Tools.localBitmap(file.getAbsolutePath());
        }
        return bitmap;
    }






}
