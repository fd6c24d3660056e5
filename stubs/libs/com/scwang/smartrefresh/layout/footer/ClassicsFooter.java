// Stand-in for SmartRefreshLayout 1.x (not served here): the classic text footer.
package com.scwang.smartrefresh.layout.footer;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import com.scwang.smartrefresh.layout.api.RefreshFooter;

public class ClassicsFooter extends TextView implements RefreshFooter {
    public ClassicsFooter(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setText("上拉加载更多");
    }

    /** Size, in dp, of the footer's arrow and progress drawables; here it sets the line height. */
    public ClassicsFooter setDrawableSize(float size) {
        setMinHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, getResources().getDisplayMetrics()));
        return this;
    }

    @Override
    public View getView() {
        return this;
    }
}
