/*
 * AsyncTask that loads one playground photo into an image view. onPreExecute shows the caption and
 * progress bar. doInBackground asks the PlaygroundImage to fetch the URL. onPostExecute hides
 * both, reads the bitmap back from the same object by URL, and shows it, adding the image view to
 * the container when one is given. The PlaygroundImage is the state shared between the background
 * step and the UI steps.
 */
package com.lanvazo.tasks;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvazo.PlaygroundImage;

public class PlaygroundImageTask extends AsyncTask<Void, Void, Void> {
    private ImageView imageView;
    private TextView captionView;
    private ProgressBar progressBar;
    private String imageUrl;
    private PlaygroundImage playground;
    private LinearLayout container;

    public PlaygroundImageTask(PlaygroundImage playground, String imageUrl, ImageView imageView, TextView captionView, ProgressBar progressBar, LinearLayout container) {
        this.imageView = imageView;
        this.captionView = captionView;
        this.progressBar = progressBar;
        this.imageUrl = imageUrl;
        this.playground = playground;
        this.container = container;
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (isCancelled())
            return null;

        // Nothing is returned from here; onPostExecute looks the image up again by the same URL.
        playground.getImage(this.imageUrl);

        return null;
    }

    @Override
    protected void onCancelled(Void result) {
    }

    @Override
    protected void onPostExecute(Void result) {
        // Caption, progress bar and container are optional and null-checked, while the image view
        // is required.
        if (captionView != null)
            captionView.setVisibility(View.GONE);
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);

        Bitmap bitmap = playground.getPlaygroundImage(this.imageUrl);

        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            if (container != null)
                container.addView(imageView);
        }
        // The image view is made visible even when no bitmap came back.
        imageView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPreExecute() {
        if (captionView != null) {
            captionView.setText(" Retrieving photo...");
            captionView.setVisibility(View.VISIBLE);
        }
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);

    }
}
