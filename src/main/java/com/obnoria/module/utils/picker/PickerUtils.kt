package com.obnoria.module.utils.picker

import android.app.Activity
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.obnoria.module.bean.AreaBean
import com.obnoria.module.callback.OnCallback
import com.obnoria.module.utils.GsonUtils

/**
 * Region pickers over the server's region trees: province, city and district (sonRegionList), or
 * province and city (sonRegionOptList). The pick comes back as an AreaBean holding the chosen
 * ids and names, and their text in address.
 */
class PickerUtils private constructor(private val activity: Activity) {

    companion object {
        fun getInstance(activity: Activity) = PickerUtils(activity)
    }

    /** Told the picked region as "province-city-district". */
    interface OnSelectListener {
        fun onSelect(s: String)
    }

    /** Three levels over the regions the app ships (assets/province.json). */
    fun showCityPickerView(listener: OnSelectListener) {
        val json = activity.assets.open("province.json").bufferedReader().use { it.readText() }
        val regions = GsonUtils.GsonToList(json, AreaBean::class.java) ?: arrayListOf()
        showCityPickerView(regions, OnCallback { listener.onSelect(it.address ?: "") })
    }

    fun showCityPickerView(list: List<AreaBean?>, callback: OnCallback<AreaBean>) =
        showCityPickerView(list, 0, 0, 0, callback)

    /** Three levels, starting at the given positions (each within its parent's list). */
    fun showCityPickerView(regions: List<AreaBean?>, province: Int, city: Int, area: Int, callback: OnCallback<AreaBean>) {
        val list = regions.filterNotNull()
        val cities = list.map { it.sonRegionList.orEmpty() }
        val areas = cities.map { level -> level.map { it.sonRegionList.orEmpty() } }
        val picker = OptionsPickerBuilder(activity, OnOptionsSelectListener { o1, o2, o3, _ ->
            val one = list.getOrNull(o1) ?: return@OnOptionsSelectListener
            callback.callback(pick(one, cities[o1].getOrNull(o2), areas[o1].getOrNull(o2)?.getOrNull(o3)))
        }).setTitleText("选择地区").build<String>()
        picker.setPicker(names(list), cities.map { names(it) }, areas.map { level -> level.map { names(it) } })
        picker.setSelectOptions(province, city, area)
        picker.show()
    }

    /** Two levels: province and city. */
    fun showCityPickerView2(list: List<AreaBean>, callback: OnCallback<AreaBean>) {
        val cities = list.map { it.sonRegionOptList.orEmpty() }
        val picker = OptionsPickerBuilder(activity, OnOptionsSelectListener { o1, o2, _, _ ->
            val one = list.getOrNull(o1) ?: return@OnOptionsSelectListener
            callback.callback(pick(one, cities[o1].getOrNull(o2), null))
        }).setTitleText("选择城市").build<String>()
        picker.setPicker(names(list), cities.map { names(it) })
        picker.show()
    }

    private fun names(list: List<AreaBean>) = list.map { it.name ?: "" }

    private fun pick(one: AreaBean, two: AreaBean?, three: AreaBean?) = AreaBean().apply {
        oneId = one.id
        oneName = one.name
        twoId = two?.id
        twoName = two?.name
        threeId = three?.id
        threeName = three?.name
        id = (three ?: two ?: one).id
        name = (three ?: two ?: one).name
        address = listOfNotNull(one.name, two?.name, three?.name).joinToString("-")
    }
}
