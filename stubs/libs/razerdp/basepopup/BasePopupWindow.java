// Stand-in for BasePopup 2.2.x (not served here; 3.x lacks onCreateContentView): a popup that shows
// the subclass's content view over the activity, on a dim layer, with show and dismiss animations.
package razerdp.basepopup;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

public abstract class BasePopupWindow {
    private final Context baseContext;
    private final Activity activity;
    /** Fills the popup window: the dim layer and the holder of the content. */
    private final FrameLayout root;
    private final View dimLayer;
    private final ContentHolder holder;
    private final View contentView;
    private final Popup window;

    private int popupGravity = Gravity.CENTER;
    private int width = ViewGroup.LayoutParams.MATCH_PARENT;
    private int height;
    private int maxHeight;
    private boolean backPressEnable = true;
    private boolean alignBackground;
    private boolean dismissing;

    public BasePopupWindow(Context context) {
        baseContext = context;
        activity = findActivity(context);
        root = new FrameLayout(context) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // A tap outside the content closes the popup.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    if (x < holder.getLeft() || x >= holder.getRight() || y < holder.getTop() || y >= holder.getBottom()) {
                        dismiss();
                    }
                }
                return true;
            }
        };
        dimLayer = new View(context);
        dimLayer.setBackgroundColor(Color.parseColor("#80000000"));
        root.addView(dimLayer);
        holder = new ContentHolder(context);
        contentView = onCreateContentView();
        if (contentView != null) {
            ViewGroup.LayoutParams lp = contentView.getLayoutParams();
            height = lp != null ? lp.height : ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.addView(contentView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        root.addView(holder);
        window = new Popup(root);
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                dismissing = false;
                BasePopupWindow.this.onDismiss();
            }
        });
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** The view shown in the popup; called once, from the constructor. */
    public abstract View onCreateContentView();

    /** Played on the content when the popup shows; null for none. */
    protected abstract Animation onCreateShowAnimation();

    /** Played on the content before the popup closes; null for none. */
    protected abstract Animation onCreateDismissAnimation();

    /** Called once the popup has closed. */
    public void onDismiss() {
    }

    /** Inflates a layout for {@link #onCreateContentView()}, keeping its root's layout size. */
    public View createPopupById(int layoutId) {
        return LayoutInflater.from(baseContext).inflate(layoutId, holder, false);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findViewById(int id) {
        return contentView == null ? null : (T) contentView.findViewById(id);
    }

    public Activity getContext() {
        return activity;
    }

    /** Slides by fractions of the content's own height, e.g. (1, 0) in from below. */
    protected Animation getTranslateVerticalAnimation(float fromY, float toY, int durationMillis) {
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(durationMillis);
        return animation;
    }

    public int getPopupGravity() {
        return popupGravity;
    }

    /** Where the content sits in the screen when shown without an anchor. */
    public BasePopupWindow setPopupGravity(int popupGravity) {
        this.popupGravity = popupGravity;
        return this;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    /** Caps the content's height in pixels; 0 or less for no cap. */
    public BasePopupWindow setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        return this;
    }

    public boolean isBackPressEnable() {
        return backPressEnable;
    }

    /** Whether the back key closes the popup. */
    public BasePopupWindow setBackPressEnable(boolean backPressEnable) {
        this.backPressEnable = backPressEnable;
        return this;
    }

    /** When shown under an anchor, the dim layer starts below the anchor instead of covering it. */
    public BasePopupWindow setAlignBackground(boolean alignBackground) {
        this.alignBackground = alignBackground;
        return this;
    }

    /** The colour of the layer behind the content. */
    public BasePopupWindow setBackgroundColor(int color) {
        dimLayer.setBackgroundColor(color);
        return this;
    }

    /** The content's width in pixels. */
    public BasePopupWindow setWidth(int width) {
        this.width = width;
        return this;
    }

    /** The content's height in pixels. */
    public BasePopupWindow setHeight(int height) {
        this.height = height;
        return this;
    }

    public boolean isShowing() {
        return window.isShowing();
    }

    /** Shows the content over the activity at the popup gravity. */
    public void showPopupWindow() {
        show(null);
    }

    /** Shows the content just below the anchor (above it with Gravity.TOP), across the screen's width. */
    public void showPopupWindow(View anchor) {
        show(anchor);
    }

    private void show(final View anchor) {
        if (activity == null || isShowing()) return;
        final View decor = activity.getWindow().getDecorView();
        if (decor.getWindowToken() == null) {
            decor.post(new Runnable() {
                @Override
                public void run() {
                    show(anchor);
                }
            });
            return;
        }
        int top = 0, bottom = -1;
        int cap = maxHeight;
        if (anchor != null) {
            // The popup window fills the activity's visible frame, so its top is that frame's top;
            // the content fits in the room left below the anchor.
            int[] anchorAt = new int[2];
            anchor.getLocationOnScreen(anchorAt);
            Rect frame = new Rect();
            decor.getWindowVisibleDisplayFrame(frame);
            top = Math.max(0, anchorAt[1] + anchor.getHeight() - frame.top);
            int room = frame.height() - top;
            if ((popupGravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP) {
                bottom = Math.max(0, frame.bottom - anchorAt[1]);
                room = frame.height() - bottom;
            }
            if (room > 0 && (cap <= 0 || room < cap)) cap = room;
        }
        FrameLayout.LayoutParams dimLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dimLp.topMargin = anchor != null && alignBackground ? top : 0;
        dimLayer.setLayoutParams(dimLp);
        FrameLayout.LayoutParams contentLp = new FrameLayout.LayoutParams(width, height);
        if (bottom >= 0) {
            contentLp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            contentLp.bottomMargin = bottom;
        } else if (anchor != null) {
            contentLp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            contentLp.topMargin = top;
        } else {
            contentLp.gravity = popupGravity;
        }
        holder.setLayoutParams(contentLp);
        holder.maxHeight = cap;
        dismissing = false;
        window.showAtLocation(decor, Gravity.NO_GRAVITY, 0, 0);
        if (contentView != null) play(onCreateShowAnimation());
    }

    /** Runs the animation on the content from now (not from the next frame drawn). */
    private void play(Animation animation) {
        if (animation == null) return;
        animation.setStartTime(AnimationUtils.currentAnimationTimeMillis());
        contentView.setAnimation(animation);
        root.invalidate();
    }

    /** Plays the dismiss animation, then closes the popup and calls {@link #onDismiss()}. */
    public void dismiss() {
        if (!isShowing() || dismissing) return;
        dismissing = true;
        Animation animation = contentView == null ? null : onCreateDismissAnimation();
        if (animation == null) {
            closeWindow();
            return;
        }
        animation.setFillAfter(true);
        play(animation);
        root.postDelayed(new Runnable() {
            @Override
            public void run() {
                contentView.clearAnimation();
                closeWindow();
            }
        }, animation.getDuration());
    }

    private void closeWindow() {
        if (window.isShowing()) window.close();
    }

    /** The platform popup window; its own dismiss() is what the back key calls. */
    private class Popup extends PopupWindow {
        Popup(View content) {
            super(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        }

        @Override
        public void dismiss() {
            if (backPressEnable) BasePopupWindow.this.dismiss();
        }

        void close() {
            super.dismiss();
        }
    }

    /** Holds the content and caps its height at maxHeight. */
    private static class ContentHolder extends FrameLayout {
        int maxHeight;

        ContentHolder(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            if (maxHeight > 0) {
                int size = MeasureSpec.getSize(heightMeasureSpec);
                int mode = MeasureSpec.getMode(heightMeasureSpec);
                if (mode == MeasureSpec.UNSPECIFIED || size > maxHeight) {
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight,
                            mode == MeasureSpec.EXACTLY ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
                }
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
