// Stand-in for the AMap 3D map SDK's Marker (its renderer is native, not loadable here): a marker
// that AMap.addMarker put on the map, handed to the marker click listener.
package com.amap.api.maps.model;

public final class Marker {
    private final LatLng position;

    public Marker(MarkerOptions options) {
        this.position = options.getPosition() != null ? options.getPosition() : new LatLng(0.0, 0.0);
    }

    public LatLng getPosition() {
        return position;
    }
}
