package com.obnoria.house.activity

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.ToastUtils
import com.obnoria.house.R
import com.obnoria.module.activity.BaseActivity
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.utils.MyBarUtils
import kotlinx.android.synthetic.main.activity_search.*

/**
 * 搜索: the home screen's search box leads here. The typed text, trimmed, opens SearchDataActivity
 * under the "content" extra, from the search button or the keyboard's search key; this screen then
 * closes, since the results screen has a search box of its own (the same box, wired here).
 */
open class SearchActivity : BaseActivity(), IClickListener {

    override fun layoutID(): Int = R.layout.activity_search

    override fun initView() {
        MyBarUtils.setTitle(this, true, linTop)
        editSearch.requestFocus()
        editSearch.post { KeyboardUtils.showSoftInput(editSearch) }
    }

    override fun initData() {
        imgBack.setOnClickListener(this)
        tvSearch.setOnClickListener(this)
        editSearch.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search()
                    return true
                }
                return false
            }
        })
    }

    override fun onClickView(v: View?) {
        when (v?.id) {
            R.id.imgBack -> finish()
            R.id.tvSearch -> search()
        }
    }

    private fun search() {
        val content = editSearch.text.toString().trim()
        if (content.isEmpty()) {
            ToastUtils.showShort("请输入搜索内容")
            return
        }
        KeyboardUtils.hideSoftInput(this)
        search(content)
    }

    /** Runs a search for the typed [content]. */
    protected open fun search(content: String) {
        startActivity(Intent(this, SearchDataActivity::class.java).putExtra("content", content))
        finish()
    }
}
