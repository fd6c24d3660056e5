// Stand-in for SmartRefreshLayout 1.x (not served here): what headers and footers share.
package com.scwang.smartrefresh.layout.api;

import android.view.View;
import android.widget.TextView;

public interface RefreshInternal {
    View getView();

    /** Takes the layout's theme colours (colour values, not ids): background, then accent (text). */
    default void setPrimaryColors(int... colors) {
        View view = getView();
        if (colors.length > 0) view.setBackgroundColor(colors[0]);
        if (colors.length > 1 && view instanceof TextView) ((TextView) view).setTextColor(colors[1]);
    }
}
