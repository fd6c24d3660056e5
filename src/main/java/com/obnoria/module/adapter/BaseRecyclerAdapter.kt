/*
 * Chooses between two view types by whether the list is empty: an empty list reports one row of
 * type TYPE_EMPTY, a centred text built in code, and otherwise list.size rows inflated from
 * layoutId. The listener only binds real item rows, so it never gets position 0 of an empty list.
 */
package com.obnoria.module.adapter

import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * A list adapter that inflates layoutId for each item and lets the screen bind it; an empty list
 * shows one "no data" row instead (BaseNotEmptyRecyclerAdapter shows nothing).
 */
open class BaseRecyclerAdapter<T>(
    private val list: List<T>,
    private val layoutId: Int,
    private val onBindViewListener: OnBindViewListener<T>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface OnBindViewListener<T> {
        fun onItemViewBinding(viewHolder: RecyclerView.ViewHolder, position: Int)
    }

    private class EmptyHolder(view: TextView) : RecyclerView.ViewHolder(view)

    /**
     * The type depends only on emptiness, never on position, matching getItemCount's single row
     * for an empty list.
     */
    override fun getItemViewType(position: Int) = if (list.isEmpty()) TYPE_EMPTY else TYPE_ITEM

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == TYPE_EMPTY) {
            val empty = TextView(parent.context)
            empty.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            empty.gravity = Gravity.CENTER
            // The 120 above and below are raw pixels, not dp.
            empty.setPadding(0, 120, 0, 120)
            empty.text = "暂无数据"
            return EmptyHolder(empty)
        }
        val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun getItemCount() = if (list.isEmpty()) 1 else list.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The empty row needs no binding; its text is set when it is created.
        if (holder !is EmptyHolder) onBindViewListener.onItemViewBinding(holder, position)
    }

    companion object {
        private const val TYPE_ITEM = 0
        private const val TYPE_EMPTY = 1
    }
}
