/*
 * AsyncTask that loads a Street View image for a playground, or shows a message when none is
 * available. doInBackground skips playgrounds already marked isStreetViewLoaded. Otherwise it uses
 * the cached bitmap for the request URL, or sends a HEAD request to read the image size. Only
 * images whose Content-Length is above 10000 are downloaded; a smaller one makes the playground
 * drop its Street View. onPostExecute shows the image and caption if the playground holds one, and
 * otherwise shows a message chosen by messageType.
 */
package com.lanvazo.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvazo.BitmapCache;
import com.lanvazo.Playground2;
import com.lanvazo.PlaygroundConstants;
import com.lanvazo.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class StreetViewTask extends AsyncTask<Void, Void, Void> {

    private Playground2 playground;
    private ImageView streetView;
    private TextView caption;
    private TextView message;
    private ProgressBar progressBar;
    private transient BitmapCache cache;
    private Context context;
    /**
     * Selects the fallback text. A value of 1 keeps the message's click listener and uses the
     * action text; 0 and any other value clear the listener.
     */
    private int messageType;

    public StreetViewTask(Playground2 playground, ImageView streetView, TextView caption, TextView message, ProgressBar progressBar, int messageType, Context context) {
        this.streetView = streetView;
        this.caption = caption;
        this.message = message;
        this.progressBar = progressBar;
        this.playground = playground;
        this.messageType = messageType;
        this.context = context;
        cache = BitmapCache.getInstance();
    }

	private boolean sizeChecked;
    
    @Override
    protected Void doInBackground(Void... params) {
    	sizeChecked = false;
     	if (isCancelled())
            return null;

        if (!playground.isStreetViewLoaded) {

            try {
                // The URL is also the cache key, so two playgrounds at the same coordinates share
                // one cached image.
                String url = PlaygroundConstants.MAPS_API_URL + "streetview?size=640x300&location=" +
                        playground.Latitude + "," + playground.Longitude +  "&fov=90&sensor=false&key=YOUR_API_KEY";
                Bitmap bitmap = cache.getBitmap(url);

                if (bitmap == null) {
                    HttpURLConnection ucon = (HttpURLConnection) new URL(url).openConnection();

                    // The HEAD response's Content-Length decides whether to download. A missing or
                    // non-numeric header makes parseInt throw; the catch below logs it and leaves
                    // isStreetViewLoaded false, so a later run tries again.
                    ucon.setRequestMethod("HEAD");
                    int fileSize = Integer.parseInt(ucon.getHeaderField("Content-Length"));

                    // The download opens a second connection. For example, a Content-Length of
                    // 25000 downloads and caches the image, while 8000 removes the playground's
                    // Street View and caches nothing.
                    if (fileSize > 10000) {
                        try (InputStream in = ((HttpURLConnection) new URL(url).openConnection()).getInputStream()) {
                            bitmap = BitmapFactory.decodeStream(in);
                        }
                        playground.setStreetView(bitmap);
                        cache.putBitmap(url, bitmap);
                    }
                    else {
                        playground.removeStreetView();
                    }
                }
                else
                	playground.setStreetView(bitmap);

                // Set in both the found and the not-found cases, so a playground with no image
                // over the limit is not checked again.
                playground.isStreetViewLoaded = true;
            }
            catch (Exception e) {
                Log.e("Error", "trouble getting street view");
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

        // The playground object carries the background result here, because doInBackground returns
        // nothing.
        if (playground.getStreetView() != null) {
            streetView.setImageBitmap(playground.getStreetView());
            caption.setVisibility(View.VISIBLE);
            streetView.setVisibility(View.VISIBLE);
            message.setVisibility(View.GONE);
        }
        else {
            if (messageType == 0) {
                message.setOnClickListener(null);
                message.setText(Html.fromHtml(context.getResources().getString(R.string.no_streetview_available)));
            }
            else if (messageType == 1) {
                message.setText(Html.fromHtml(context.getResources().getString(R.string.no_streetview_available_action)));
            }
            else {
                message.setOnClickListener(null);
                message.setText(Html.fromHtml(context.getResources().getString(R.string.no_streetview_available_period)));
            }
            message.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPreExecute() {
        streetView.setVisibility(View.GONE);
        caption.setVisibility(View.GONE);
        message.setText(" Retrieving street view...");
        message.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }
}
