// Stand-in for Google Maps' Marker: a marker kept by the stand-in GoogleMap.
package com.google.android.gms.maps.model;

public final class Marker {

    private final String title;
    private final String snippet;
    private final LatLng position;
    private BitmapDescriptor icon;

    /**
     * Icon starts null; real markers without one show the default pin.
     */
    public Marker(MarkerOptions options) {
        title = options.title;
        snippet = options.snippet;
        position = options.position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
