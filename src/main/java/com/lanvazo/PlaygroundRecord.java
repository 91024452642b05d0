/*
 * Holds one playground's data in snake_case public fields. getName applies the same rule as
 * Playground2: a name_status of 1 returns name, and anything else a label such as "Playground 42".
 * getLatLong wraps the coordinates for the Maps API.
 */
package com.lanvazo;

import com.google.android.gms.maps.model.LatLng;

public class PlaygroundRecord  {

    public String name;
    public int playground_id;
    public double latitude;
    public double longitude;
    public double distance_away;
    public String address;
    public String formatted_address;
    public String parking_info;
    public String special_notes;
    public String park_provider;
    public double rating;
    public int match;
    public int name_status;
    public int flagged;
    public String slug;

    public LatLng getLatLong() {
        return new LatLng(this.latitude, this.longitude);
    }

    /**
     * Any name_status other than 1, including the default 0, hides the stored name.
     */
    public String getName() {
        if (this.name_status == 1) {
            return this.name;
        } else {
            return "Playground " + this.playground_id;
        }
    }

    public String getSlug() {
        return this.slug;
    }

}
