/*
 * Base fragment that inflates the layout a subclass names. On view creation it resets
 * PageBean.DEF_NUM to 1 and calls initView before initData, so data loading can use views already
 * set up.
 */
package com.obnoria.module.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.obnoria.module.bean.PageBean

abstract class BaseFragment:Fragment() {
    val testUrls = arrayListOf<String>(
        "http://img.zcool.cn/community/01f0275756845a00000118c5652b3f.jpg@1280w_1l_2o_100sh.jpg",
        "http://img.zcool.cn/community/011cdb5a446973a801206ed3a6c6cf.jpg@1280w_1l_2o_100sh.jpg",
        "http://img.zcool.cn/community/01668755407ed20000002b018ce2cd.jpg"
    )
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated without attaching, since the fragment manager adds the returned view itself.
        return inflater.inflate(layoutID(), container, false)
        // Inflate the layout for this fragment
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        PageBean.DEF_NUM = 1

        initView()

        initData()

    }

    abstract fun layoutID(): Int

    abstract fun initView()

    abstract fun initData()

    /**
     * Stops both the refresh and load-more indicators; a null layout does nothing.
     */
    public fun finishRefresh(refreshLayout: SmartRefreshLayout?) {
        refreshLayout?.finishRefresh()
        refreshLayout?.finishLoadMore()
    }
}
