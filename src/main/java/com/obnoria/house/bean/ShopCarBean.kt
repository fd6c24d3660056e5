/*
 * Holds one seller group in the shopping cart: its row type, its commodities, and check flags for
 * the seller and for select-all.
 */
package com.obnoria.house.bean

import java.util.ArrayList
import java.util.HashMap

class ShopCarBean {
    //以下是卖家信息
     var type: Int? = null//1有商品 2空文字（左右滑动出删除这个也删除）3失效

     var datas: ArrayList<CommodityBean>? = null

    //以下是每条商品的信息
     var dataMap: HashMap<Int, CommodityBean> = HashMap()
     var isCheckSeller: Boolean = false//卖家选中
     var isCheckAll: Boolean = false//全选


}
