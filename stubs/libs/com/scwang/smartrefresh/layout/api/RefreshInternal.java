// Stand-in for SmartRefreshLayout 1.x (not served here): what headers and footers share.
package com.scwang.smartrefresh.layout.api;

import android.view.View;

public interface RefreshInternal {
    View getView();

    /** Takes the layout's theme colours (colour values, not ids): background, then accent. */
    void setPrimaryColors(int... colors);
}
