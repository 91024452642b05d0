/*
 * Builds a playground search query from a map rectangle, a name and an optional attribute filter.
 * It runs the query as a GET through an ApiClient with no user info, blocking the calling thread
 * until the ApiResult is returned.
 */
package com.lanvazo.tasks;

import com.google.android.gms.maps.model.LatLng;
import com.lanvazo.ApiResult;
import com.lanvazo.PlaygroundConstants;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import com.google.gson.JsonParseException;

public class PlaygroundSearchRequest {

    HttpURLConnection connection = null;

    private final LatLng southwest;
    private final LatLng northeast;
    private final String name;
    private final String attributes;

    public PlaygroundSearchRequest(LatLng northeast, LatLng southwest, String name, String attributes) {
        this.southwest = southwest;
        this.northeast = northeast;
        this.name = name;
        this.attributes = attributes;
    }

    public ApiResult search(){
        try {
            // Each key and value is URL-encoded as UTF-8. For example, southwest (40.1, -74.2) and
            // northeast (40.3, -73.9) give
            // min_latitude=40.1&max_latitude=40.3&min_longitude=-74.2&max_longitude=-73.9.
            String query = URLEncoder.encode("min_latitude", "UTF-8") + "=" + URLEncoder.encode("" + southwest.latitude, "UTF-8");
            query += "&" + URLEncoder.encode("max_latitude", "UTF-8") + "=" + URLEncoder.encode("" + northeast.latitude, "UTF-8");
            query += "&" + URLEncoder.encode("min_longitude", "UTF-8") + "=" + URLEncoder.encode("" + southwest.longitude, "UTF-8");
            query += "&" + URLEncoder.encode("max_longitude", "UTF-8") + "=" + URLEncoder.encode("" + northeast.longitude, "UTF-8");
            // Concatenating with an empty string turns a null name into the text null instead of
            // throwing.
            query += "&" + URLEncoder.encode("name", "UTF-8") + "=" + URLEncoder.encode("" + name, "UTF-8");
            // An empty attributes string leaves the parameter out; attributes must not be null,
            // since isEmpty is called on it.
            if (!attributes.isEmpty())
                query += "&" + URLEncoder.encode("attributes", "UTF-8") + "=" + URLEncoder.encode("" + attributes, "UTF-8");

            ApiClient request = new ApiClient(null);
            return request.request("GET", PlaygroundConstants.JSON_API_URL + "playground/search/?" + query, "", false, connection);
        }
        catch (JsonParseException | IOException e) {
            e.printStackTrace();
            return new ApiResult(e);
        }
    }
}
