/*
 * Static helpers for the app: drawing a vector drawable into a bitmap, building a share link,
 * deriving a daily SHA-256 hash, reading a stored token, checking that an intent has a handler,
 * and showing an error dialog. The methods share no state, and none of them reads the instance
 * field settings. The constants at the top set tags, attribute states and location-update timing.
 */
package com.lanvazo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.VectorDrawable;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import exceptions.BadRequestException;

public final class PlaygroundUtils {

    //    app constants
    public final static String APPTAG = "Playground Buddy";
    public final static String EMPTY_STRING = new String();
    //    Attribute constants
    public final static int attributeFALSE = 0;
    public final static int attributeTRUE = 1;
    public final static int attributeUNKNOWN = 2;
    public final static double MAX_SPREAD = 0.268;
    public final static long UPDATE_INTERVAL_IN_MILLISECONDS = 5000;
    public final static int FAST_CEILING_IN_SECONDS = 1;
    /**
     * Works out to 1000 milliseconds from the one-second ceiling.
     */
    public final static long FAST_INTERVAL_CEILING_IN_MILLISECONDS =
            1000 * FAST_CEILING_IN_SECONDS;
    public final static int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
    public final static int UPDATE_INTERVAL_IN_SECONDS = 5;
    public final static int MILLISECONDS_PER_SECOND = 1000;
    SharedPreferences settings;

    /**
     * A density of 0 is treated as 1, so scaling alone can't shrink the bitmap to nothing. A
     * drawable 24 units wide at density 2.5 becomes 60 pixels wide, and the int cast drops any
     * fraction.
     */
    public static Bitmap getBitmap(VectorDrawable vectorDrawable, float density) {
        if (density == 0) {
            density = 1;
        }
        int width = (int) (vectorDrawable.getIntrinsicWidth() * density);
        int height = (int) (vectorDrawable.getIntrinsicHeight() * density);
        Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        // The bounds must cover the whole canvas, or the drawable is drawn at a different size
        // than the bitmap.
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vectorDrawable.draw(canvas);
        return bm;
    }

    /**
     * Same link rule as Playground2.getPGBLink, taking the values as arguments; returns an empty
     * string if UTF-8 encoding fails.
     */
    public static String getPGBLink(String name, String slug, Double latitude, Double longitude) {
        String uri = "";
        try {
            if (slug != null && !slug.isEmpty()) {
                uri = "https://www.lanvazo.com/playground/index.html?pg=" + URLEncoder.encode(slug, "UTF-8");
            } else {
                uri = "https://maps.google.com/maps?q=" + URLEncoder.encode(name, "UTF-8") + "+%40" + latitude + "," + +longitude;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return uri;
    }

    // SHA-256 hex digest of the shared secret followed by the current GMT date.
    @SuppressLint("SimpleDateFormat")
    public static String getSHA256Hash() {
        String password = "YOUR_API_SECRET";
        Locale locale = new Locale("en", "US");

        // A fixed US locale and GMT zone make every device produce the same year-month-day suffix
        // during one GMT day, so the hash changes only at GMT midnight.
        DateFormat timeFormatRFC3339 = new SimpleDateFormat("yyyy-MM-dd", locale);
        timeFormatRFC3339.setTimeZone(TimeZone.getTimeZone("GMT"));

        password += timeFormatRFC3339.format(new Date());
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            final byte[] resultByte = messageDigest.digest(password.getBytes("UTF-8"));
            final StringBuffer hexHash = new StringBuffer();
            // Masking with 0xff reads each byte as 0 to 255, and single digits are padded, so 10
            // becomes "0a" and -1 becomes "ff". That gives 64 hex characters in all.
            for (final byte b : resultByte) {
                final String bt = Integer.toHexString(b & 0xff);
                if (bt.length() == 1) {
                    hexHash.append('0');
                }
                hexHash.append(bt);
            }
            return (hexHash.toString());

        } catch (final Exception e) {
            // Wraps any checked failure, such as a missing algorithm or encoding, in an unchecked
            // exception, so callers need not handle it.
            throw new RuntimeException(e);
        }
    }

    public static String getToken(SharedPreferences settings) {
        return settings.getString(EMPTY_STRING, EMPTY_STRING);
    }

    /**
     * True when at least one activity accepting the default category can handle the intent.
     */
    public static boolean isCallable(Context context, Intent intent) {
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * The context must be an Activity, since it is cast to one. The dialog is skipped when the
     * activity is finishing or destroyed, but the error is logged in every case.
     */
    public static void systemProblem(Context context, Exception e) {
        Activity activity = (Activity) context;
        if (!activity.isFinishing() && !activity.isDestroyed()) {

            // The default title and message append the exception message to a generic notice; the
            // branches below may replace them before show.
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(context.getResources().getString(R.string.news_flash))
                    .setMessage(context.getResources().getString(R.string.news_flash_message) + e.getMessage())
                    .setPositiveButton(context.getResources().getString(R.string.OK), (dialog, which) -> {
                    });

            // IOException replaces title and message; BadRequestException with "login_again" replaces only the
            // message.
            if (e instanceof IOException) {
                builder.setTitle(context.getResources().getString(R.string.network_problem));
                builder.setMessage(context.getResources().getString(R.string.network_problem_message) + e.getMessage());
            } else if (e instanceof BadRequestException) {
                // Only an exact "login_again" message changes the text; any other
                // BadRequestException keeps the generic message.
                if ("login_again".equals(e.getMessage())) {
                    builder.setMessage(context.getResources().getString(R.string.please_login_again));
                }
            }
            builder.show();
        }
        Log.e(context.getClass().getName(), "System problem. message: " + e);
    }

}
