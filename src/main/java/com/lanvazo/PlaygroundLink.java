/*
 * Plain holder for a link's id, name, URL and status, carried between Android components as a
 * Parcel of four strings.
 */
package com.lanvazo;

import android.os.Parcel;
import android.os.Parcelable;

public class PlaygroundLink implements Parcelable{
    public String LinkId;
    public String Name;
    public String Url;

    public String Status;

    public PlaygroundLink() {}
    private PlaygroundLink(Parcel in){
        readFromParcel(in);
    }
    /**
     * Android rebuilds instances through the private constructor, which reads the strings back in
     * the order writeToParcel wrote them.
     */
    public static final Creator<PlaygroundLink> CREATOR = new Creator<PlaygroundLink>(){
        public PlaygroundLink createFromParcel(Parcel in) {
            return new PlaygroundLink(in);
        }

        public PlaygroundLink[] newArray(int size) {
            return new PlaygroundLink[size];
        }
    };
    public int describeContents() {
        return 0;
    }
    /**
     * Each field must keep the same position here and in readFromParcel.
     */
    public void writeToParcel(Parcel out, int flags) {
        //Write order matters
        out.writeString(LinkId);
        out.writeString(Name);
        out.writeString(Url);
        out.writeString(Status);
    }
    private void readFromParcel(Parcel in){
        //So does read order
       LinkId = in.readString();
        Name  = in.readString();
        Url  = in.readString();
        Status  = in.readString();
    }

}
