// Stand-in for the Google Maps SDK (play-services-maps): a marker on a map; at most one info window per map is open.
package com.google.android.gms.maps.model;

public final class Marker {
    /** The map's side of a marker: which marker's info window is open. */
    public interface Host {
        Marker getInfoWindowMarker();

        void setInfoWindowMarker(Marker marker);
    }

    private final Host host;
    private final String title;
    private final BitmapDescriptor icon;
    private final boolean draggable;
    private LatLng position;

    public Marker(Host host, MarkerOptions options) {
        this.host = host;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.icon = options.getIcon();
        this.draggable = options.isDraggable();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    /** Stand-in hook (the real Marker has no getter): the icon it was given, null for the default pin. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public boolean isDraggable() {
        return draggable;
    }

    /** Like the real map, a marker without a title shows no info window. */
    public void showInfoWindow() {
        if (title != null && host.getInfoWindowMarker() != this) {
            Marker open = host.getInfoWindowMarker();
            if (open != null) open.hideInfoWindow();
            host.setInfoWindowMarker(this);
        }
    }

    public void hideInfoWindow() {
        if (isInfoWindowShown()) host.setInfoWindowMarker(null);
    }

    public boolean isInfoWindowShown() {
        return host.getInfoWindowMarker() == this;
    }
}
