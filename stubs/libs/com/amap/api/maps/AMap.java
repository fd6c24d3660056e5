// Stand-in for the AMap 3D map SDK's AMap (its renderer is native, not loadable here): keeps the
// camera, markers, settings and listener the app sets; its MapView draws them and reports taps.
package com.amap.api.maps;

import android.graphics.Bitmap;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import java.util.ArrayList;
import java.util.List;

public final class AMap {
    static final float MIN_ZOOM = 3f;
    static final float MAX_ZOOM = 20f;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    /** A marker as drawn: the handle given to the app and its own copy of the icon. */
    static final class DrawnMarker {
        final Marker marker;
        final Bitmap icon;

        DrawnMarker(Marker marker, Bitmap icon) {
            this.marker = marker;
            this.icon = icon;
        }
    }

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    final List<DrawnMarker> markers = new ArrayList<>();
    LatLng target = new LatLng(0.0, 0.0);
    float zoom = 10f;
    OnMarkerClickListener markerClickListener;
    private boolean myLocationEnabled;
    private MyLocationStyle myLocationStyle;

    AMap(MapView view) {
        this.view = view;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) target = update.target;
        if (!Float.isNaN(update.zoom)) zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom));
        view.invalidate();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** The placeholder map has no location source, so the my-location layer is never drawn. */
    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        this.myLocationEnabled = enabled;
    }

    public MyLocationStyle getMyLocationStyle() {
        return myLocationStyle;
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        this.myLocationStyle = style;
    }

    /**
     * Adds a marker at the options' position. The icon is copied, so the app may recycle its
     * descriptor right after this call.
     */
    public Marker addMarker(MarkerOptions options) {
        BitmapDescriptor descriptor = options.getIcon();
        Bitmap source = descriptor != null ? descriptor.getBitmap() : null;
        Bitmap icon = null;
        if (source != null && !source.isRecycled()) {
            Bitmap.Config config = source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888;
            icon = source.copy(config, false);
        }
        Marker marker = new Marker(options);
        markers.add(new DrawnMarker(marker, icon));
        view.invalidate();
        return marker;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.markerClickListener = listener;
    }

    void release() {
        for (DrawnMarker m : markers) {
            if (m.icon != null) m.icon.recycle();
        }
        markers.clear();
        markerClickListener = null;
    }
}
