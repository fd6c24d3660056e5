/*
 * Supplies tag views to a FlowLayout. Each tag inflates the search tag layout, and its TextView
 * shows a string from the list at a text size of 12 unless the constructor sets another.
 */
package com.obnoria.house.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.obnoria.house.R
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter

class MyTagAdapter : TagAdapter<String> {
    private var tagSize: Float = 12.toFloat()
    private lateinit var mContext: Context
    private lateinit var mList: List<String>
    /**
     * Keeps the default text size of 12.
     */
    constructor(context: Context, list: List<String>) : super(list) {
        this.mContext = context
        this.mList = list
    }
     /**
      * Same as the first constructor, but fontSize replaces the default size.
      */
     constructor(context: Context,list: MutableList<String>,fontSize:Float): super(list) {
        this.mContext = context
        this.mList=list
        this.tagSize=fontSize
    }

    override fun getView(parent: FlowLayout?, position: Int, t: String?): View {
        // Passing parent with false takes layout params from the FlowLayout without attaching the
        // view to it.
        val view=LayoutInflater.from(mContext).inflate(R.layout.view_search_tag_list,parent,false)
        val tvTagName=view.findViewById<TextView>(R.id.tvTagName)
        tvTagName.textSize=tagSize
        // Text is read from mList by position rather than from t, so position must index into
        // mList.
        tvTagName.text=mList.get(position)
        return view
    }

}
