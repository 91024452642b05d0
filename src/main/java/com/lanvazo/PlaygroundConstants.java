package com.lanvazo;

/**
 * The attribute categories and the servers' base URLs. Setting the system property
 * lanvazo.server (e.g. "http://127.0.0.1:8080/") points all three bases at that server.
 */
public final class PlaygroundConstants {

    // In the order the search screen shows them.
    public static final String[] ATTRIBUTE_CATEGORIES = {"equipment", "ages", "amenities", "surfaces"};

    public static final String SERVER_PROPERTY = "lanvazo.server";
    private static final String SERVER = System.getProperty(SERVER_PROPERTY);
    public static final String JSON_API_URL = SERVER == null ? "https://mcp.swingset.example/v3/" : SERVER + "v3/";
    public static final String API_URL = SERVER == null ? "https://api.swingset.example/" : SERVER;
    public static final String MAPS_API_URL = SERVER == null ? "https://maps.googleapis.com/maps/api/" : SERVER + "maps/api/";

    /**
     * A 640x300 map centred on the playground with a marker on it, as the street view is sized.
     */
    public static String getStaticMapURL(Playground2 playground) {
        String location = playground.Latitude + "," + playground.Longitude;
        return MAPS_API_URL + "staticmap?center=" + location + "&zoom=15&size=640x300&markers=color:red%7C"
                + location + "&sensor=false&key=YOUR_API_KEY";
    }

    public static String getOpenGoogleMapURL(Playground2 playground) {
        return "https://maps.google.com/maps?q=" + playground.Latitude + "," + playground.Longitude;
    }
}
