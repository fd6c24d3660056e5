/*
 * Load-more listener that asks the store activity for the next page by calling
 * getCommodityList(true).
 */
package com.obnoria.house.activity.integral

import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener

internal class IntegralStoreActivityInitData3(private val activity: IntegralStoreActivity) : OnLoadMoreListener {

    override fun onLoadMore(it: RefreshLayout) {
        activity.getCommodityList(true)
    }

}
