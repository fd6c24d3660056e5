// Stand-in for MagicIndicator (not served here): a line along the bottom of the strip under the
// selected title, following the pager as it scrolls.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import androidx.viewpager.widget.ViewPager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;

public class LinePagerIndicator extends View implements IPagerIndicator {
    /** The line is lineWidth long, centred under the title. In the default mode (0) it spans the title. */
    public static final int MODE_EXACTLY = 2;

    private int mode;
    private float lineWidth;
    private final float lineHeight;
    private List<Integer> colors = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private List<Rect> titleBounds = new ArrayList<>();
    private int position;
    private float positionOffset;
    private int scrollState = ViewPager.SCROLL_STATE_IDLE;
    /** Whether the user has dragged the pager since it was last still. */
    private boolean dragged;
    /** Whether scroll events move the line. */
    private boolean following = true;

    public LinePagerIndicator(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        lineHeight = 3 * density;
        lineWidth = 10 * density;
    }

    public void setColors(Integer... colors) {
        this.colors = Arrays.asList(colors);
        invalidate();
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
        invalidate();
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (titleBounds.isEmpty()) return;
        int last = titleBounds.size() - 1;
        Rect from = titleBounds.get(Math.min(Math.max(position, 0), last));
        Rect to = titleBounds.get(Math.min(Math.max(position + 1, 0), last));
        float left;
        float right;
        if (mode == MODE_EXACTLY) {
            float center = from.exactCenterX() + (to.exactCenterX() - from.exactCenterX()) * positionOffset;
            left = center - lineWidth / 2;
            right = center + lineWidth / 2;
        } else {
            left = from.left + (to.left - from.left) * positionOffset;
            right = from.right + (to.right - from.right) * positionOffset;
        }
        int index = positionOffset < 0.5f ? position : position + 1;
        paint.setColor(colors.isEmpty() ? Color.BLACK : colors.get(Math.max(index, 0) % colors.size()));
        canvas.drawRect(left, getHeight() - lineHeight, right, getHeight(), paint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (!following) return;
        this.position = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        // A swipe carries the line along with the pager's scroll events. A page chosen in code or
        // by a title tap moves the line there at once, and the settling scroll is not followed.
        if (dragged) return;
        this.position = position;
        this.positionOffset = 0f;
        invalidate();
        if (scrollState == ViewPager.SCROLL_STATE_SETTLING) following = false;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        scrollState = state;
        if (state == ViewPager.SCROLL_STATE_DRAGGING) dragged = true;
        if (state == ViewPager.SCROLL_STATE_IDLE) dragged = false;
        following = state != ViewPager.SCROLL_STATE_SETTLING || dragged;
    }

    @Override
    public void onPositionDataProvide(List<Rect> titleBounds) {
        this.titleBounds = titleBounds;
        invalidate();
    }
}
