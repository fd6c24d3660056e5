/*
 * Shows a slice of the shared home category list as a four-column grid and opens a different
 * screen when an item is tapped. newInstance stores an integer in the fragment arguments, and
 * onCreate reads it back into param1. initData builds the adapter over cateList. It then refills
 * cateList from HomeFragment.categoryList through ListPageUtil, using param1. Each item's click
 * handler reads cateList by position, so clicks follow whatever the list holds when the tap
 * happens.
 */
package com.obnoria.house.fragment.home

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.makeramen.roundedimageview.RoundedImageView
import com.obnoria.house.MainActivity
import com.obnoria.house.R
import com.obnoria.house.activity.commodity.CategoryActivity
import com.obnoria.house.activity.commodity.CommodityReplaceActivity
import com.obnoria.house.activity.home.LifePayActivity
import com.obnoria.house.bean.CategoryBean
import com.obnoria.house.fragment.HomeFragment
import com.obnoria.module.adapter.BaseNotEmptyRecyclerAdapter
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.fragment.BaseFragment
import com.obnoria.module.utils.ImageLoader
import com.obnoria.module.utils.ListPageUtil

import kotlinx.android.synthetic.main.fragment_category.*

class CategoryFragment : BaseFragment() {

    // Bundle key shared by newInstance and onCreate.
    private val  ARG_PARAM1 = "param1"
    // Stays 0 when the fragment is created without arguments.
    private var param1 = 0
    private var categoryAdapter: BaseNotEmptyRecyclerAdapter<CategoryBean>? = null
    // Binding and clicks index this list directly, so it is refilled in place with clear and
    // addAll rather than replaced.
    var cateList = ArrayList< CategoryBean>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getInt(ARG_PARAM1)
        }
    }

    override fun layoutID(): Int {
        return R.layout.fragment_category
    }

    companion object {
        @JvmStatic
        fun newInstance(param1: Int) =
            CategoryFragment().apply {
                arguments = Bundle().apply {
                   putInt(ARG_PARAM1, param1)
                }
            }
    }

    override fun initView() {
        rvCategory.isNestedScrollingEnabled = false
        // Four columns, so eight items lay out as two rows.
        rvCategory.layoutManager = GridLayoutManager(activity!!, 4)
    }

    override fun initData() {
        categoryAdapter = BaseNotEmptyRecyclerAdapter(
            cateList,
            layoutID = R.layout.view_home_category_list,
            itemViewBinding = object : BaseNotEmptyRecyclerAdapter.OnBindViewListener<CategoryBean> {
                override fun onItemViewBinding(
                    holder: BaseNotEmptyRecyclerAdapter<CategoryBean>.ViewHolder,
                    position: Int
                ) {
                    val itemImg = holder.itemView.findViewById<RoundedImageView>(R.id.imgCate)
                    val tvCateName = holder.itemView.findViewById<TextView>(R.id.tvCateName)
                    val linContent = holder.itemView.findViewById<LinearLayout>(R.id.linContent)
                    ImageLoader.showImage(activity!!, cateList[position].img,R.drawable.bg_img_def, itemImg)
                    tvCateName.text = cateList[position].name
                    linContent.setOnClickListener(object :IClickListener{
                        override fun onClickView(view: View) {
                            // The sort value picks the destination: 4 and 8 open fixed screens, 7
                            // calls check(1) on the host, which must be a MainActivity or the cast
                            // throws, and any other value sends the whole bean to
                            // CategoryActivity.
                            when (cateList[position].sort){
                                4->{
                                    startActivity(Intent(activity, CommodityReplaceActivity::class.java))
                                }
                                7->{
                                    (activity as MainActivity).check(1)
                                }
                                8->{
                                    startActivity(Intent(activity,LifePayActivity::class.java))
                                }
                                else->{
                                    val bundle = Bundle()
                                    // The bean goes in the bundle under the key "cate".
                                    bundle.putSerializable("cate",cateList[position])

                                    startActivity(Intent(activity,CategoryActivity::class.java).putExtras(bundle))
                                }
                            }
                        }
                    })
                }
            }
        )
        rvCategory.adapter = categoryAdapter
        rvCategory.isFocusable = false
        if (HomeFragment.categoryList.isNotEmpty()){
            // Passes param1 + 1 and 8 to ListPageUtil over the shared list, so an argument of 0
            // passes 1. A null pagedList leaves cateList and the grid untouched.
            ListPageUtil(HomeFragment.categoryList,param1 + 1,8).pagedList?.let {
                cateList.clear()
                cateList.addAll(it)
                categoryAdapter?.notifyDataSetChanged()
            }

        }else{
            // With no shared categories the grid is emptied rather than keeping earlier items.
            cateList.clear()
            categoryAdapter?.notifyDataSetChanged()
        }

    }
}
