// Stand-in for Google Maps for Android v1, which no registry here serves: only what the app calls.
package com.google.android.maps;

/**
 * Stand-in: moves and zooms its MapView at once.
 */
public class MapController {

    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public int setZoom(int zoomLevel) {
        mapView.zoomLevel = zoomLevel;
        return zoomLevel;
    }

    public void animateTo(GeoPoint point) {
        mapView.mapCenter = point;
    }
}
