/*
 * Supplies the gallery grid's cells, one per file name from the gallery list, showing the cached
 * thumbnail if one exists in the thumbs directory and a clock placeholder otherwise. getView
 * queues each missing thumbnail path, split into photo and .3gp video queues. A worker thread
 * started in the constructor drains both queues, writing 320x180 JPEGs, then posts a message whose
 * obj is "nofityDatasetChanged" to the supplied Handler about every 500 ms. regeneratedThumbs
 * records every attempted path, so each thumbnail is tried at most once per adapter. stopThread
 * ends the loop after its current pass.
 */
package ar.com.syvalix.zoomcamerapro;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GalleryAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<String> mFiles;
    public float density;
    /**
     * Volatile so the worker sees the write from stopThread; the flag is only checked between
     * passes, so one pass plus its 500 ms sleep can still run after stopping.
     */
    volatile boolean runThread = true;
    Bitmap thumb;
    Bitmap clockBitmap;
    List<String> missingThumbs;
    List<String> missingVideoThumbs;
    /**
     * Holds every path already attempted, whether it succeeded or not; in the shown code it is
     * touched only from the worker thread.
     */
    ArrayList<String> regeneratedThumbs;
    Handler mHandler;
    GalleryAdapter galleryAdapter;
    
    
    public GalleryAdapter(Context c, float dens, Handler mh) {
        mContext = c;
        mHandler = mh;
        galleryAdapter = this;
        density = dens;
        loadDataSet(c);
        clockBitmap = BitmapFactory.decodeResource(c.getResources(), R.drawable.clock);
        
        // The worker thread takes from these lists while getView adds to them on the main thread.
        missingThumbs = Collections.synchronizedList(new ArrayList<String>());
        missingVideoThumbs = Collections.synchronizedList(new ArrayList<String>());
        regeneratedThumbs = new ArrayList<String>();
        
        // Background worker: generates missing thumbnails and asks the gallery to refresh
        new Thread() {
            public void run() {
              while (runThread) {
                  // Each path is removed only after its thumbnail is generated, so getView's
                  // contains check keeps finding it meanwhile and does not queue it twice;
                  // remove(i--) keeps the index on the next entry.
                  for (int i=0; i<missingThumbs.size(); i++) {
                    generateThumb(missingThumbs.get(i));
                    missingThumbs.remove(i--);
                    try {
                        sleep(40);
                    } catch (InterruptedException e) { }
                  }
                  for (int i=0; i<missingVideoThumbs.size(); i++) {
                      generateVideoThumb(missingVideoThumbs.get(i));
                      missingVideoThumbs.remove(i--);
                      try {
                          sleep(40);
                      } catch (InterruptedException e) { }
                  }
                  // Sent after every pass, even one that generated nothing.
                  Message m = new Message();
                  m.obj = "nofityDatasetChanged";
                  mHandler.sendMessage(m);
                  try {
                      sleep(500);
                  } catch (InterruptedException e) { }
              }
            }
        } .start();
    }
    
    public void stopThread() {
        runThread = false;
    }

    public void loadDataSet(Context c) {
        //Load items
        mFiles = Gallery.getFiles(c, false);
    }
    
    public int getCount() {
        return mFiles.size();
    }

    public Object getItem(int position) {
        return mFiles.get(position);
    }

    /**
     * Every item reports id 0.
     */
    public long getItemId(int position) {
        return 0;
    }
    
    @SuppressWarnings("deprecation")
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new cell is built on every call; convertView is never reused.
        RelativeLayout rl = new RelativeLayout(mContext);
        
        ImageView i = new ImageView(mContext);
        
        i.setLayoutParams(new RelativeLayout.LayoutParams(Gallery.columnWidth, Gallery.imageHeight));
        i.setScaleType(ImageView.ScaleType.CENTER_CROP);
        i.setPadding((int)(2*density), (int)(2*density), (int)(2*density), (int)(2*density));

        // Checked-item highlighting runs only on API 11 and later; on older versions the cell gets
        // no background colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (Gallery.galleryGrid != null && Gallery.galleryGrid.getCheckedItemPositions() != null && Gallery.galleryGrid.getCheckedItemPositions().get(position)) {
                i.setBackgroundColor(0xDDFFFF00);
            }
            else i.setBackgroundColor(0x00000000);
        }
        
        File thumbsDir = ZoomCamera.thumbsDirectory(mContext);
        // The thumbnail name is the file name minus its last four characters plus ".jpg", e.g.
        // "VID_7.3gp" becomes thumbs/VID_7.jpg; names shorter than four characters would throw
        // here.
        String thumbPath = thumbsDir.getPath()+File.separator+mFiles.get(position).substring(0, mFiles.get(position).length()-4)+".jpg";
        
        File thumbFile = new File(thumbPath);
        
        if (thumbFile.exists()) {
            thumb = ZoomCamera.decodeFileTrialAndError(thumbPath);
            i.setImageBitmap(thumb);
            rl.addView(i);
        }
        else {
            
            // A path is queued only once, going to the video queue when the file ends in ".3gp"
            // and to the photo queue otherwise.
            if (!missingThumbs.contains(thumbPath) && !missingVideoThumbs.contains(thumbPath)) {
                if (mFiles.get(position).endsWith(".3gp")) missingVideoThumbs.add(thumbPath);
                else missingThumbs.add(thumbPath);
            }
            i.setImageBitmap(clockBitmap);
            rl.addView(i);
        }
        
        if (mFiles.get(position).endsWith(".3gp")) {
            ImageView playImageView = new ImageView(mContext);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)(30*density), (int)(30*density));
            // Centres the 30dp play icon: with columnWidth 200 and density 2 the left margin is
            // (200 − 60) / 2 = 70.
            lp.setMargins((int)((Gallery.columnWidth-30*density)/2), (int)((Gallery.imageHeight-30*density)/2), 0,0);
            playImageView.setLayoutParams(lp);
            playImageView.setImageResource(R.drawable.gallery_play);
            rl.addView(playImageView);
        }
        
        rl.setLayoutParams(new AbsListView.LayoutParams(Gallery.columnWidth, Gallery.imageHeight));
        // The file name travels with the cell as its tag.
        rl.setTag(mFiles.get(position));
        
        return rl;
    }
    
    
    /**
     * Looks for the original under the thumbnail's own name in the images directory, scales it to
     * exactly 320x180 whatever its aspect ratio, and saves it at quality 70. Any exception or
     * OutOfMemoryError is swallowed, and the path is still marked so it is not retried.
     */
    public void generateThumb(String thumbPath) {
        if (!regeneratedThumbs.contains(thumbPath)) {
        try {
            File thumb = new File(thumbPath);
            File storageDir = ZoomCamera.imagesDirectory(mContext);
            File originalFile = new File(storageDir.getPath()+File.separator+thumb.getName());
            
            if (originalFile.exists()) {
                Bitmap bm = ZoomCamera.decodeFileTrialAndError(originalFile.getPath());
                Bitmap thumbBitmap = Bitmap.createScaledBitmap(bm, 320, 180, true);
                
                
                try {
                    ZoomCamera.saveJpeg(thumbBitmap, 70, thumb);
                } catch (IOException e) {
                }
            }
        }
        catch (Exception e){ }
        catch (OutOfMemoryError e) { }
        
        regeneratedThumbs.add(thumbPath);
        }
    }
    
    
    public void generateVideoThumb(String thumbPath) {
        if (!regeneratedThumbs.contains(thumbPath)) {
        File thumbFile = new File(thumbPath);
        // "X.jpg" becomes "X_big.jpg" for the full-size frame.
        File bigThumbFile = new File(thumbPath.substring(0, thumbPath.length()-4)+"_big.jpg");
        File thumbStorageDir = ZoomCamera.thumbsDirectory(mContext);
        File storageDir = ZoomCamera.imagesDirectory(mContext);
        // The video is the thumbnail's name with ".jpg" swapped for ".3gp", looked up in the
        // images directory.
        File video = new File(storageDir, thumbFile.getName().substring(0, thumbFile.getName().length()-4)+".3gp");
        
        // Returns without marking the path, so a later getView can queue it again.
        if (!(thumbStorageDir.exists() || thumbStorageDir.mkdir())) return;
        
        try {
            Bitmap thumb = null;
            

            // From API 8 the frame comes from ThumbnailUtils; older versions look up the video's
            // MediaStore id by display name and ask for its mini thumbnail.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) thumb = ThumbnailUtils.createVideoThumbnail(video.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
            else {
                ContentResolver crThumb = mContext.getContentResolver();
                String[] proj = { MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME };
                
                Cursor cursor = ((Activity)mContext).managedQuery(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj,   // Which columns to return
                        MediaStore.Video.Media.DISPLAY_NAME + "=?",  // WHERE clause; match the video's file name
                        new String[]{video.getName()},
                        null);

                // With no matching row the getLong calls throw, which lands in the fallback below.
                cursor.moveToFirst();
                cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
                long fileid = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 2;
                
                thumb = MediaStore.Video.Thumbnails.getThumbnail(crThumb, fileid, MediaStore.Images.Thumbnails.MINI_KIND, options);
            }
            
            // Resize and save the bitmap as JPG
            try {
                Bitmap thumbBitmap = Bitmap.createScaledBitmap(thumb, 320, 180, true);
                ZoomCamera.saveJpeg(thumbBitmap, 70, thumbFile);
                // Both a 320x180 thumbnail and the unscaled frame as the _big file are written.
                ZoomCamera.saveJpeg(thumb, 70, bigThumbFile);
            }
            catch (OutOfMemoryError e){ }
        }
        catch (Exception e){
            // Fall back to the default thumbnail for non-empty videos
            if (video != null && video.exists() && video.length() > 50) {
                try {
                    Bitmap defaultThumb = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.default_thumb);
                    ZoomCamera.saveJpeg(defaultThumb, 70, thumbFile);
                    ZoomCamera.saveJpeg(defaultThumb, 70, bigThumbFile);
                    
                }
                catch (Exception d){ }
                catch (OutOfMemoryError f) { }
            }
        }
        catch (OutOfMemoryError e){ }
        // Marked on every path through the try, so a failed video is not retried by this adapter.
        regeneratedThumbs.add(thumbPath);
        }
    }

}
