// Stand-in for SmartRefreshLayout 1.x (not served here): the refresh layout as headers, footers
// and the app see it.
package com.scwang.smartrefresh.layout.api;

public interface RefreshLayout {
    /** Sets the theme colours (resource ids) of the header and footer: background, then accent. */
    RefreshLayout setPrimaryColorsId(int... primaryColorId);
}
