// Stand-in for SmartRefreshLayout 1.x (not served here): a refresh footer.
package com.scwang.smartrefresh.layout.api;

public interface RefreshFooter extends RefreshInternal {
}
