/*
 * Holds the small, medium and full URLs of one playground picture, plus PNG bytes for each size
 * that are filled on demand. getImage fills the byte array for a requested size, and
 * getPlaygroundImage decodes those bytes back into a Bitmap. getImage looks in the bitmap cache
 * first, then scales down already loaded full bytes, and only then downloads over HTTP. addBitmap
 * stores a local picture instead: it shrinks it, pixelates detected faces, keeps its PNG bytes and
 * caches it under a "cache-" key. Only the three URLs are written to a Parcel, so a recreated
 * object must load its images again.
 */
package com.lanvazo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.media.FaceDetector;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PlaygroundImage implements Parcelable{
    public String UrlSmall;
    public String UrlMedium;
    public String Url;

    /**
     * Each array holds a PNG encoding. exists treats both null and an empty array as not loaded.
     */
    public transient byte[] ImageSmall;
    public transient byte[] ImageMedium;
    public transient byte[] Image;
    private transient BitmapCache iCache;
    /**
     * Keeps the connection of the most recent download so that cancel can disconnect it.
     */
    private transient HttpURLConnection connection;

    /**
     * PNG is lossless, so the quality argument of 100 has no effect on the output.
     */
    private byte[] convertBitmapToByteArray(Bitmap bmp) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * BitmapFactory returns null when the bytes are not a decodable image.
     */
    private Bitmap decodeByteArray(byte[] bmp) {
        return BitmapFactory.decodeByteArray(bmp, 0, bmp.length);
    }

    /**
     * Only strings starting with "http", which includes https, are downloaded, so "cache-" keys
     * and empty strings give null. A failed request is logged and also gives null.
     */
    private Bitmap getImageFromHttp(String httpUrl) {
        if (httpUrl.startsWith("http") == true) {
            try {
                URL url = new URL(httpUrl);
                connection = (HttpURLConnection) url.openConnection();
                final InputStream input = connection.getInputStream();
                if (input != null) {
                    Bitmap playgroundImg = BitmapFactory.decodeStream(input);
                    input.close();
                    return playgroundImg;
                }
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    public void cancel() {
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * Scales so that the longer side becomes maxSize and keeps the aspect ratio. forceScale forces
     * the rescale even when the image already fits, which lets blurFaces enlarge a bitmap.
     */
    private Bitmap scaleImage(Bitmap image, int maxSize, boolean forceScale) {
        // Works in whole pixels, because the compound multiplication truncates back to int. For
        // example, 1000x333 with maxSize 300 gives a ratio of 0.3 and a result of 300x99, since
        // 99.9 truncates to 99.
        int width = image.getWidth();
        int height = image.getHeight();

        // Small enough already and no forced rescale: keep the image as it is
        if (width <= maxSize && height <= maxSize && forceScale == false) {
            return image;
        }

        double ratio;
        // The longer side picks the ratio. A square takes the height branch, which gives the same
        // ratio.
        if (width > height) {
            ratio = (double) maxSize / width;
        } else {
            ratio = (double) maxSize / height;
        }
        width *= ratio;
        height *= ratio;

        return Bitmap.createScaledBitmap(image, width, height, true);
    }

    private Bitmap blurFaces(Bitmap image) {
        // FaceDetector only accepts RGB_565 bitmaps, so detection runs on a copy. The pixelation
        // is then drawn onto the original bitmap passed in, and that same object is returned.
        Bitmap bmp = image.copy(Bitmap.Config.RGB_565, false);
        FaceDetector f = new FaceDetector(bmp.getWidth(), bmp.getHeight(), 8);
        FaceDetector.Face faces[] = new FaceDetector.Face[8];
        int numberOfFaceDetected = f.findFaces(bmp, faces);

        Canvas canvas = new Canvas(image);

        for (int i = 0; i < numberOfFaceDetected; i++) {
            FaceDetector.Face face = faces[i];
            PointF pt = new PointF();
            face.getMidPoint(pt);
            // Each box is a square starting one eye distance left of and above the face midpoint,
            // three eye distances wide. For example, a midpoint of (200,150) with an eye distance
            // of 40 gives x=160, y=110 and a size of 120.
            int face_x = (int) (pt.x - face.eyesDistance());
            int face_y = (int) (pt.y - face.eyesDistance());
            int faceSize = 3 * (int) face.eyesDistance();

            //keep the face area inside the image bounds
            if (face_x < 0) face_x = 0;
            if (face_y < 0) face_y = 0;
            // Clamping shrinks the size but keeps the box square. The height check reuses the size
            // already cut by the width check, so the tighter limit wins. For example, face_x 250
            // on a 300-wide image cuts 120 down to 50.
            if (face_x + faceSize > image.getWidth()) faceSize = image.getWidth() - face_x;
            if (face_y + faceSize > image.getHeight()) faceSize = image.getHeight() - face_y;
            //blur
            int division = Math.max(faceSize / 16, 1);
            Bitmap newImage = Bitmap.createBitmap(image, face_x, face_y, faceSize, faceSize);

            // The face is shrunk to faceSize/16 px, at least 1, and stretched back with filtering.
            // For example, 120 px goes to 7 px and back to 120 px, which gives soft blocks about
            // 17 px wide.
            newImage = scaleImage(newImage, division, false);
            newImage = scaleImage(newImage, faceSize, true);

            // Drawing the blocky square at its source position covers the face in the working
            // image.
            canvas.drawBitmap(newImage, face_x, face_y, new Paint());
        }
        return image;
    }
    /**
     * Scaling runs first, so face detection only sees at most 1024 px per side. Blurring runs
     * before encoding, so both the stored bytes and the cached bitmap carry the pixelated faces.
     * Url becomes a cache key that getPlaygroundImage recognises, and the small and medium URLs
     * are left unchanged.
     */
    public void addBitmap(Bitmap image, int imageIndex) {
        //If the image is very large, lets resize it to be 1024 before we persist it
        Bitmap bitmap = scaleImage(image, 1024, false);
        bitmap = blurFaces(bitmap);
        Image = convertBitmapToByteArray(bitmap);
        Url = "cache-"+imageIndex;
        iCache = BitmapCache.getInstance();
        iCache.putBitmap(Url, bitmap);
    }
    /**
     * Any size other than "Small" or "Medium" checks the full image.
     */
    public boolean exists(String size) {
        if(size == "Small") {
            if(ImageSmall != null && ImageSmall.length != 0) {
                return true;
            }
        } else if(size == "Medium") {
            if(ImageMedium != null && ImageMedium.length != 0) {
                return true;
            }
        } else {
            if(Image != null && Image.length != 0) {
                return true;
            }
        }
        return false;
    }
    /**
     * Fills a byte field and returns nothing. For Small and Medium it tries, in order, the cache
     * entry for that size's URL, the loaded full bytes scaled to 100 or 300 px, a download of the
     * size URL, and a download of the full URL scaled the same way. Any exception is logged and
     * swallowed, which leaves the field unset.
     */
    public void getImage(String size) {
        try {
            iCache = BitmapCache.getInstance();

            // nothing to fetch when the image is already loaded
            if(exists(size) == false) {
                if(size == "Small") {
                    Bitmap playgroundImg = iCache.getBitmap(UrlSmall);

                    if(playgroundImg == null) {
                        if(Image != null && Image.length > 0) {
                            playgroundImg = decodeByteArray(Image);
                            // scaleImage only shrinks here, so an 80 px full image stays 80 px.
                            playgroundImg = scaleImage(playgroundImg, 100, false);
                        } else if(UrlSmall.isEmpty() == false) {
                            playgroundImg =  getImageFromHttp(UrlSmall);
                        } else {
                            //If we don't have a small one just used the full one
                            playgroundImg = getImageFromHttp(Url);
                            playgroundImg = scaleImage(playgroundImg, 100, false);
                        }
                        // Nothing is cached when the size URL is missing or empty, so a result made
                        // from the full image is rebuilt on every call.
                        if(playgroundImg != null && UrlSmall != null && UrlSmall.isEmpty() == false) {
                            iCache.putBitmap(UrlSmall, playgroundImg);
                        }
                    }
                    if (playgroundImg != null) {
                        ImageSmall = convertBitmapToByteArray(playgroundImg);
                    }
                } else if(size == "Medium") {
                    Bitmap playgroundImg = iCache.getBitmap(UrlMedium);
                    if(playgroundImg == null) {
                        if(Image != null && Image.length > 0) {
                            playgroundImg = decodeByteArray(Image);
                            playgroundImg = scaleImage(playgroundImg, 300, false);
                        } else if(UrlMedium.isEmpty() == false){
                            playgroundImg = getImageFromHttp(UrlMedium);
                        } else {
                            //If we don't have a medium one just use the full one
                            playgroundImg = getImageFromHttp(Url);
                            playgroundImg = scaleImage(playgroundImg, 300, false);
                        }
                        if(playgroundImg != null && UrlMedium != null && UrlMedium.isEmpty() == false) {
                            iCache.putBitmap(UrlMedium, playgroundImg);
                        }
                    }
                    if (playgroundImg != null) {
                        ImageMedium = convertBitmapToByteArray(playgroundImg);
                    }
                } else { //FULL
                    // The full image is downloaded only when the cache has no entry and Url is
                    // non-empty. A "cache-" Url is not an http address, so nothing is downloaded
                    // for it.
                    Bitmap playgroundImg = iCache.getBitmap(Url);

                    if (playgroundImg == null && Url.isEmpty() == false) {
                        playgroundImg = getImageFromHttp(Url);
                        iCache.putBitmap(Url, playgroundImg);
                    }
                    if (playgroundImg != null) {
                        Image = convertBitmapToByteArray(playgroundImg);
                    }
                }
            }
        } catch(Exception e) {
            Log.e("Error", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Does no loading itself; getImage or addBitmap must have filled the bytes first. A requested
     * size whose bytes are missing falls back to the full image. With no full bytes, only a
     * "cache-" Url gives a result, read from the cache that addBitmap filled.
     */
    public Bitmap getPlaygroundImage(String size) {
        if(size == "Small" && ImageSmall != null) {
            return decodeByteArray(ImageSmall);
        } else if(size == "Medium" && ImageMedium != null) {
            return decodeByteArray(ImageMedium);
        }

        if(Image == null) {
            if(Url.startsWith("cache-")){
                iCache = BitmapCache.getInstance();

                return iCache.getBitmap(Url);
            }
        } else if(Image != null) {
            return decodeByteArray(Image);
        }

        return null;
    }

    /**
     * Fields are assigned after construction.
     */
    public PlaygroundImage(){}
    private PlaygroundImage(Parcel in){
        readFromParcel(in);
    }
    /**
     * Android uses this to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<PlaygroundImage> CREATOR = new Creator<PlaygroundImage>(){
        public PlaygroundImage createFromParcel(Parcel in) {
            return new PlaygroundImage(in);
        }

        public PlaygroundImage[] newArray(int size) {
            return new PlaygroundImage[size];
        }
    };
    public int describeContents() {
        return 0;
    }
    /**
     * Writes only the URLs, and readFromParcel must read them back in this same order. The image
     * bytes, cache and connection are left out.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(UrlSmall);
        out.writeString(UrlMedium);
        out.writeString(Url);
    }
    private void readFromParcel(Parcel in){
        UrlSmall = in.readString();
        UrlMedium = in.readString();
        Url = in.readString();
    }
}
