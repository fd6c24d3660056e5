/*
 * Shows the payment categories as a four-column grid, with the title bar's back button and
 * right-hand text button as the other controls. initView sets the grid's layout manager, and
 * initData fills the category list and builds the adapter on top of it. Tapping a tile opens
 * LifePayDetailActivity. Both title bar buttons are routed through onClickView, which chooses an
 * action by view id.
 */
package com.obnoria.house.activity.home

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import com.makeramen.roundedimageview.RoundedImageView
import com.obnoria.house.R
import com.obnoria.house.bean.CategoryBean
import com.obnoria.module.activity.BaseActivity
import com.obnoria.module.adapter.BaseNotEmptyRecyclerAdapter
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.utils.ImageLoader
import com.obnoria.module.utils.MyBarUtils
import kotlinx.android.synthetic.main.activity_life_pay.*

/**
 * 生活缴费
 * */
class LifePayActivity: BaseActivity(),IClickListener {
    // This is the list behind the grid adapter. The bind callback reads it by adapter position, so
    // it must keep matching the items the adapter was given.
    var cateList = ArrayList<CategoryBean>()
    private var categoryAdapter: BaseNotEmptyRecyclerAdapter<CategoryBean>? = null
    override fun layoutID(): Int = R.layout.activity_life_pay

    override fun initView() {
        MyBarUtils.setTitle(this,true,titleView)
        // The grid shows four category tiles per row.
        rvCategory.layoutManager = GridLayoutManager(this,4)
    }

    override fun initData() {
        // Only one category is added here, so the grid holds a single tile.
        var cateBean = CategoryBean()
        cateBean.name = "物业费"
        cateBean.imgLocal = R.drawable.icon_wyf
        cateList.add(cateBean)
        categoryAdapter = BaseNotEmptyRecyclerAdapter(cateList,R.layout.view_home_category_list,object:BaseNotEmptyRecyclerAdapter.OnBindViewListener<CategoryBean>{
            override fun onItemViewBinding(
                viewHolder: BaseNotEmptyRecyclerAdapter<CategoryBean>.ViewHolder,
                position: Int
            ) {
                val itemView = viewHolder.itemView
                val cateImg = itemView.findViewById<RoundedImageView>(R.id.imgCate)
                val cateName = itemView.findViewById<TextView>(R.id.tvCateName)
                val cateLin = itemView.findViewById<LinearLayout>(R.id.linContent)
                // imgLocal holds a drawable resource id, and bg_img_def is passed along as the
                // default image.
                ImageLoader.showImage(this@LifePayActivity,cateList[position].imgLocal,R.drawable.bg_img_def,cateImg)
                cateName.text = cateList[position].name
                cateLin.setOnClickListener(object :IClickListener{
                    override fun onClickView(view: View?) {
                        // Every tile opens the same detail screen, and the tile's position is not
                        // put into the intent.
                        startActivity(Intent(this@LifePayActivity,LifePayDetailActivity::class.java))
                    }
                })
            }
        })
        rvCategory.adapter = categoryAdapter
        // This keeps the grid from taking focus when the screen opens.
        rvCategory.isFocusable = false
        // Both buttons call onClickView below, which tells them apart by view id.
        titleView.btnBack.setOnClickListener(this)
        titleView.btnRightText.setOnClickListener(this)
    }

    override fun onClickView(view: View?) {
        // A null view, or any id that is not listed, falls through and does nothing.
        when (view?.id){
            R.id.btnBack ->{
                finish()
            }
            R.id.btnRightText ->{
                startActivity(Intent(this,PaymentRecordActivity::class.java))
            }
        }
    }
}
