/*
 * AsyncTask that puts a playground's static map into an ImageView, showing a progress bar and
 * caption while it works. The background step runs only when the playground has no map yet. It
 * takes the bitmap from the shared BitmapCache under the map URL, or downloads, decodes and caches
 * it, then stores it on the playground. onPostExecute shows whatever map the playground holds.
 */
package com.lanvazo.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvazo.BitmapCache;
import com.lanvazo.PlaygroundConstants;
import com.lanvazo.Playground2;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class StaticMapTask extends AsyncTask<Void, Void, Void> {
    /**
     * Taken from BitmapCache.getInstance, so a map fetched by one task can be reused by a later
     * task for the same URL.
     */
    private transient BitmapCache cache;
    private ImageView mapView;
    private TextView caption;
    private ProgressBar progressBar;
    private Playground2 playground;

    public StaticMapTask(Playground2 playground, ImageView mapView, TextView caption, ProgressBar progressBar) {
        this.playground = playground;
        this.mapView = mapView;
        this.caption = caption;
        this.progressBar = progressBar;
        cache = BitmapCache.getInstance();
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (isCancelled())
            return null;

        // A map already stored on the playground skips both the cache and the network.
        if (playground.getStaticMap() == null) {
            try {
                String url = PlaygroundConstants.getStaticMapURL(playground);
                Bitmap bitmap = cache.getBitmap(url);
                if (bitmap == null) {
                    try (InputStream in = new URL(url).openStream()) {
                        bitmap = BitmapFactory.decodeStream(in);
                    }
                    cache.putBitmap(url, bitmap);
                }
                playground.setStaticMap(bitmap);
            } catch (MalformedURLException e) {
                // URL and download errors are only printed. The playground keeps a null map, and
                // onPostExecute sets that null bitmap on the view.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    @Override
    protected void onCancelled(Void result) {
    }

    @Override
    protected void onPostExecute(Void result) {
        progressBar.setVisibility(View.GONE);
        caption.setVisibility(View.GONE);
        mapView.setImageBitmap(playground.getStaticMap());
    }

    @Override
    protected void onPreExecute() {
        progressBar.setVisibility(View.VISIBLE);
        caption.setVisibility(View.VISIBLE);
    }
}
