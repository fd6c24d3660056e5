// Stand-in for the AMap 3D map SDK's BitmapDescriptorFactory (its renderer is native, not loadable
// here): wraps a bitmap as a marker image.
package com.amap.api.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) return null;
        return new BitmapDescriptor(bitmap);
    }
}
