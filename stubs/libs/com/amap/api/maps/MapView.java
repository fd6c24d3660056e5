// Stand-in for the AMap 3D map SDK's MapView (it draws through native libraries that no JVM loads):
// a plain placeholder map. It draws a light background and each marker at its spot, projected from
// the camera centre and zoom (Web Mercator), and a tap on a marker fires the marker click listener.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import com.amap.api.maps.model.LatLng;

public class MapView extends FrameLayout {
    private static final String KEY_LAT = "com.amap.api.maps.MapView.latitude";
    private static final String KEY_LON = "com.amap.api.maps.MapView.longitude";
    private static final String KEY_ZOOM = "com.amap.api.maps.MapView.zoom";
    private static final int BACKGROUND = Color.rgb(0xF2, 0xEF, 0xE9);
    private static final int DOT = Color.rgb(0x33, 0x85, 0xFF);

    private final AMap map = new AMap(this);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint iconPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final float density;
    private final int touchSlop;
    private float downX;
    private float downY;
    private boolean tapPossible;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        density = context.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        dotPaint.setColor(DOT);
        dotPaint.setStyle(Paint.Style.FILL);
        ringPaint.setColor(Color.WHITE);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(2 * density);
    }

    public AMap getMap() {
        return map;
    }

    /** Restores the camera that onSaveInstanceState stored, if the bundle holds one. */
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_ZOOM)) {
            map.target = new LatLng(savedInstanceState.getDouble(KEY_LAT), savedInstanceState.getDouble(KEY_LON));
            map.zoom = savedInstanceState.getFloat(KEY_ZOOM);
            invalidate();
        }
    }

    /** Drawing happens only in onDraw, so there is no render loop to start or stop. */
    public void onResume() {
    }

    public void onPause() {
    }

    /** Drops the markers, their icon copies and the listener. */
    public void onDestroy() {
        map.release();
        invalidate();
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putDouble(KEY_LAT, map.target.latitude);
        outState.putDouble(KEY_LON, map.target.longitude);
        outState.putFloat(KEY_ZOOM, map.zoom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(BACKGROUND);
        float r = dotRadius();
        for (AMap.DrawnMarker m : map.markers) {
            float[] p = toScreen(m.marker.getPosition());
            if (m.icon != null) {
                canvas.drawBitmap(m.icon, p[0] - m.icon.getWidth() / 2f, p[1] - m.icon.getHeight(), iconPaint);
            }
            // Every marker also gets a ringed blue dot at its point, drawn over its icon; the SDK
            // draws only the marker's icon, or its default pin when none is set.
            canvas.drawCircle(p[0], p[1], r, dotPaint);
            canvas.drawCircle(p[0], p[1], r, ringPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                tapPossible = true;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) tapPossible = false;
                return true;
            case MotionEvent.ACTION_UP:
                if (tapPossible) {
                    tapPossible = false;
                    performClick();
                    tapAt(event.getX(), event.getY());
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                tapPossible = false;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /** Hands a tap to the topmost marker drawn under it, if any. */
    private void tapAt(float x, float y) {
        float r = dotRadius() + touchSlop / 2f;
        for (int i = map.markers.size() - 1; i >= 0; i--) {
            AMap.DrawnMarker m = map.markers.get(i);
            float[] p = toScreen(m.marker.getPosition());
            boolean hit = Math.hypot(x - p[0], y - p[1]) <= r;
            if (!hit && m.icon != null) {
                RectF box = new RectF(p[0] - m.icon.getWidth() / 2f, p[1] - m.icon.getHeight(),
                        p[0] + m.icon.getWidth() / 2f, p[1]);
                hit = box.contains(x, y);
            }
            if (hit) {
                // The listener's return value is ignored here, unlike the SDK, where returning
                // false leaves the tap to the map's default handling.
                if (map.markerClickListener != null) map.markerClickListener.onMarkerClick(m.marker);
                return;
            }
        }
    }

    private float dotRadius() {
        return 6 * density;
    }

    /** Web Mercator: a world 256dp wide at zoom 0, doubling each level, centred on the camera target. */
    private float[] toScreen(LatLng point) {
        double world = 256.0 * density * Math.pow(2.0, map.zoom);
        double dx = (mercatorX(point) - mercatorX(map.target)) * world;
        double dy = (mercatorY(point) - mercatorY(map.target)) * world;
        if (dx > world / 2) dx -= world;
        if (dx < -world / 2) dx += world;
        return new float[] {(float) (getWidth() / 2.0 + dx), (float) (getHeight() / 2.0 + dy)};
    }

    private static double mercatorX(LatLng p) {
        return (p.longitude + 180.0) / 360.0;
    }

    private static double mercatorY(LatLng p) {
        double lat = Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, p.latitude)));
        return (1.0 - Math.log(Math.tan(lat) + 1.0 / Math.cos(lat)) / Math.PI) / 2.0;
    }
}
