// Stand-in for PhotoView 2.x (com.github.chrisbanes:PhotoView, not served here): an ImageView that shows the whole picture, centred.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.widget.ImageView;

public class PhotoView extends ImageView {
    public PhotoView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
    }
}
