package com.obnoria.module.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * A list adapter that inflates layoutID for each item and lets the screen bind it; an empty list
 * shows nothing.
 */
open class BaseNotEmptyRecyclerAdapter<T>(
    private val list: List<T>?,
    private val layoutID: Int,
    private val itemViewBinding: OnBindViewListener<T>
) : RecyclerView.Adapter<BaseNotEmptyRecyclerAdapter<T>.ViewHolder>() {

    interface OnBindViewListener<T> {
        fun onItemViewBinding(viewHolder: BaseNotEmptyRecyclerAdapter<T>.ViewHolder, position: Int)
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(layoutID, parent, false))

    override fun getItemCount() = list?.size ?: 0

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        itemViewBinding.onItemViewBinding(holder, position)
    }
}
