package com.dorbenex.smart.places;

import android.graphics.Bitmap;

import java.util.List;

/**
 * One instance runs per photo url on the pool created in PlacesFetchTask.downloadPhotos.
 */
class PhotoDownloadTask implements Runnable {

    final PlacesFetchTask task;
    final String url;
    final List images;

    PhotoDownloadTask(PlacesFetchTask task, String url, List images){
        this.task = task;
        this.url = url;
        this.images = images;
    }

    //downloads one bitmap and adds it to the shared image list if it succeeded
    @Override
    public void run() {
        Bitmap image = task.downloadBitmap(url);
        if (image != null) {
            // Failed downloads add nothing. Images end up in completion order, not url order.
            images.add(image);
        }
    }
}
