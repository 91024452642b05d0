package com.lanvazo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Lets the user pick a photo from the device and reads the picked one back.
 */
public class ImagePicker {

    public static Intent createPickIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        return Intent.createChooser(intent, context.getResources().getString(R.string.choose_photo));
    }

    /**
     * The picked image, or null when the pick was cancelled or the image cannot be read.
     */
    public static Bitmap getBitmapFromResult(Context context, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return null;
        }
        try (InputStream input = context.getContentResolver().openInputStream(data.getData())) {
            // Mutable, as PlaygroundImage draws the blurred faces into it.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true;
            return BitmapFactory.decodeStream(input, null, options);
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        }
    }
}
