// Stand-in for the AMap 3D map SDK's UiSettings (its renderer is native, not loadable here): the
// map's control switches, kept as set. The placeholder map draws no zoom buttons.
package com.amap.api.maps;

public final class UiSettings {
    private boolean zoomControlsEnabled = true;

    UiSettings() {
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        this.zoomControlsEnabled = enabled;
    }
}
