// Stand-in for the AMap 3D map SDK's MyLocationStyle (its renderer is native, not loadable here):
// how the my-location dot is shown. The placeholder map draws no my-location layer.
package com.amap.api.maps.model;

public final class MyLocationStyle {
    private boolean showMyLocation = true;

    public MyLocationStyle showMyLocation(boolean show) {
        this.showMyLocation = show;
        return this;
    }
}
