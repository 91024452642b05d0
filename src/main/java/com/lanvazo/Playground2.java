/*
 * Models one playground for the Android UI: it is passed between components as a Parcelable, sorts
 * by displayed name, and serializes to JSON with Gson. getName supplies the displayed name,
 * falling back to an id-based label unless NameStatus is 1; compareTo, toString, writeToParcel and
 * the map fallback of getPGBLink all use it. Street view and static map bitmaps are stored as PNG
 * bytes and decoded again on each get. writeToParcel and readFromParcel must keep the same field
 * order, because a Parcel is read back by position.
 */
package com.lanvazo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;

public class Playground2 implements Parcelable, Comparable<Playground2> {
    public int PlaygroundId;
    private String Name;
    public double Latitude;
    public double Longitude;
    public double distanceAway;
    public String ParkingInfo;
    public String SpecialNotes;
    public String ParkProvider;
    public String Address;
    public String FormattedAddress;
    public String VersionCreatedBy;
    public String VersionCreatedAt;
    public int NameStatus;
    public String Slug;
    public int Flagged;
    public String Matches;
    public List<PlaygroundAttribute> attributes = new ArrayList<>();
    public List<PlaygroundImage> images = new ArrayList<>();
    public List<PlaygroundLink> links = new ArrayList<>();

    // Cached images are not parcelled or serialized.
    private transient byte[] compressedStreetView = new byte[]{};
    public transient boolean isStreetViewLoaded = false;
    private transient byte[] compressedStaticMap = new byte[]{};

    public Playground2() {
        super();
    }

    /**
     * Passes the list size as the new image's index before appending, so the first image gets 0,
     * the second 1, and so on.
     */
    public PlaygroundImage addPlaygroundImage(Bitmap image){
        PlaygroundImage playgroundImage = new PlaygroundImage();
        playgroundImage.addBitmap(image,this.images.size());
        this.images.add(playgroundImage);
        return playgroundImage;
    }

    /**
     * PNG is lossless, so the stored bytes decode back to the same pixels.
     */
    private byte[] convertBitmapToByteArray(final Bitmap bitmap ){
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress( Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        return byteArray;
    }

    /**
     * BitmapFactory returns null when the bytes can't be decoded, including the empty arrays the
     * image fields start with.
     */
    private Bitmap decodeByteArray(byte[] data){
        return BitmapFactory.decodeByteArray( data, 0, data.length);
    }

    /**
     * Orders by displayed name, so unnamed playgrounds compare as text, and "Playground 10" sorts
     * before "Playground 9".
     */
    public int compareTo(Playground2 anotherPg) {
        return this.getName().compareTo(anotherPg.getName());
    }

    /**
     * Zero means the parcel carries no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    public void sortAttributes() {
    }

    /**
     * Gson leaves out transient fields, so isStreetViewLoaded is absent too, while Matches and the
     * three lists are written.
     */
    public String getJSON() {
        Gson json = new Gson();
        return json.toJson(this);
    }

    public LatLng getLatLong() {
        return new LatLng(this.Latitude, this.Longitude);
    }

    /**
     * Only NameStatus 1 exposes the stored Name; any other value, including the default 0, gives a
     * label such as "Playground 42" for id 42.
     */
    public String getName() {
        if (this.NameStatus == 1) {
            return this.Name;
        } else {
            return "Playground " + this.PlaygroundId;
        }
    }

    /**
     * With a slug, links to the playground's web page with the slug URL-encoded. Otherwise builds
     * a Google Maps query of the encoded name, "+%40" (an encoded space and "@") and the
     * coordinates, e.g. "Oak+Park+%40" then "40.5,-74.2". Returns an empty string if UTF-8
     * encoding fails.
     */
    public String getPGBLink() {
        String uri = "";
        try {
            if (this.Slug != null && !this.Slug.isEmpty()) {
                uri = "https://www.lanvazo.com/playground/index.html?pg=" + URLEncoder.encode(this.Slug, "UTF-8");
            } else {
                uri = "https://maps.google.com/maps?q="+URLEncoder.encode(this.getName(), "UTF-8") + "+%40" + this.Latitude + "," + +this.Longitude;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return uri;
    }

    /**
     * Both branches give the same first line as getName() plus a space and newline. For id 7 with
     * NameStatus 0 the text is "Playground 7 \n", then the link and "\n".
     */
    public String getShareText() {
        String shareText;
        if (this.NameStatus == 1) {
            shareText = this.getName() + " \n";
        } else {
            shareText = "Playground " + this.PlaygroundId + " \n";
        }
        shareText += this.getPGBLink() + "\n";
        return shareText;
    }

    /**
     * Decodes anew on every call, so each caller gets a fresh Bitmap, or null when nothing was
     * stored.
     */
    public Bitmap getStaticMap(){
        return this.decodeByteArray(compressedStaticMap);
    }

    public Bitmap getStreetView() {
        return this.decodeByteArray(compressedStreetView);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them and fills the lists the field
     * initializers already created. Matches and the image bytes are not restored.
     */
    private void readFromParcel(Parcel in) {
        this.PlaygroundId = in.readInt();
        this.setName(in.readString());
        this.Latitude = in.readDouble();
        this.Longitude = in.readDouble();
        this.distanceAway = in.readDouble();
        this.ParkingInfo = in.readString();
        this.SpecialNotes = in.readString();
        this.ParkProvider = in.readString();
        this.Address = in.readString();
        this.FormattedAddress = in.readString();
        this.VersionCreatedBy = in.readString();
        this.VersionCreatedAt = in.readString();
        in.readTypedList(this.attributes, PlaygroundAttribute.CREATOR);
        this.NameStatus = in.readInt();
        this.Slug = in.readString();
        this.Flagged = in.readInt();
        in.readTypedList(this.images, PlaygroundImage.CREATOR);
        in.readTypedList(this.links, PlaygroundLink.CREATOR);
    }

    /**
     * Resets to an empty array rather than null, so getStreetView still passes a non-null array;
     * isStreetViewLoaded is left unchanged.
     */
    public void removeStreetView() {
        this.compressedStreetView = new byte[]{};
    }

    public void setName(String name) {
        this.Name = name;
    }

    public void setStaticMap( Bitmap bitmap ) {
        this.compressedStaticMap = convertBitmapToByteArray(bitmap);
    }
    public void setStreetView( Bitmap bitmap ) {
        this.compressedStreetView = convertBitmapToByteArray(bitmap);
    }

    public String toString() {
        return "PlaygroundID: " + this.PlaygroundId + "\nPlayground Name:  " + this.getName() ;
    }

    /**
     * Writes the displayed name, not the raw Name, so when NameStatus is not 1 the receiving copy
     * holds "Playground <id>" in Name.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.PlaygroundId);
        dest.writeString(this.getName());
        dest.writeDouble(this.Latitude);
        dest.writeDouble(this.Longitude);
        dest.writeDouble(this.distanceAway);
        dest.writeString(this.ParkingInfo);
        dest.writeString(this.SpecialNotes);
        dest.writeString(this.ParkProvider);
        dest.writeString(this.Address);
        dest.writeString(this.FormattedAddress);
        dest.writeString(this.VersionCreatedBy);
        dest.writeString(this.VersionCreatedAt);
        dest.writeTypedList(this.attributes);
        dest.writeInt(this.NameStatus);
        dest.writeString(this.Slug);
        dest.writeInt(this.Flagged);
        dest.writeTypedList(this.images);
        dest.writeTypedList(this.links);
    }

    /**
     * Rebuilds an instance through the private Parcel constructor, which calls readFromParcel.
     */
    public static final Parcelable.Creator<Playground2> CREATOR = new Parcelable.Creator<Playground2>() {
        public Playground2 createFromParcel(Parcel source) {
            return new Playground2(source);
        }

        public Playground2[] newArray(int size) {
            return new Playground2[size];
        }
    };

    private Playground2(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Two playgrounds are equal when their PlaygroundId matches, whatever their names or
     * coordinates; the exact class check excludes subclasses.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Playground2 other = (Playground2) obj;
        if (this.PlaygroundId == other.PlaygroundId ) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Matches equals: equal playgrounds share their PlaygroundId, and so their hash code.
     */
    @Override
    public int hashCode() {
        return PlaygroundId;
    }

}
