/*
 * Plain data for one playground review. The getters format it for display, getDate parses the
 * created timestamp, and toJson serializes every field with Gson.
 */
package com.lanvazo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import com.google.gson.Gson;

public class Review {
    public String playground_name;
    public int playground_id;
    public double latitude;
    public double longitude;
    public double rating;
    public String review;
    public String created;
    public int verified;

    /**
     * Returns the current time when created doesn't parse, since d starts as now and a
     * ParseException is ignored.
     */
    public Date getDate(){
        Date d = new Date();
        try {
            // 'Z' is matched as a literal; the server's time is UTC.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            d = format.parse(this.created);
        } catch (ParseException e) {
        }
        return d;
    }
    public String getName() {
        return this.playground_name;
    }
    public int getPlaygroundId() { return this.playground_id; }
    /**
     * Turns the numeric rating into text, e.g. 4.5 becomes "4.5" and 4 becomes "4.0".
     */
    public String getRating() {
        return String.valueOf(this.rating);
    }
    public String getReview() {
        return this.review;
    }

    public String toJson() {
        Gson json = new Gson();
        return json.toJson(this);
    }
}
