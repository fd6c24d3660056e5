/*
 * Lets the user enter or edit a contact name, phone, region and detailed address, then returns
 * them to the calling screen as an activity result. initData pre-fills the fields from an optional
 * AddressBean passed under "address" and wires the click handlers. onClickView then handles back,
 * region picking and completion. On completion the fields are checked in order, the region text is
 * split back into province, city and region, and a new AddressBean is returned under "data" with
 * RESULT_OK.
 */
package com.obnoria.house.activity.integral

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View

import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.ToastUtils
import com.obnoria.house.R
import com.obnoria.house.bean.AddressBean
import com.obnoria.module.activity.BaseActivity
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.utils.MyBarUtils
import com.obnoria.module.utils.picker.PickerUtils

import kotlinx.android.synthetic.main.activity_address_receipt.*

class AddressReceiptActivity : BaseActivity(), IClickListener {
    override fun layoutID(): Int {
        return R.layout.activity_address_receipt
    }

    override fun initView() {
        MyBarUtils.setTitleRL(this, true, titleView)
    }

    override fun initData() {
        val address: AddressBean? = intent.extras?.getSerializable("address") as AddressBean?
        if (address != null) {
            editName.setText(address.linkMan)
            editPhone.setText(address.linkPnone)
            // The region is shown as "province-city-region", for example "A-B-C", and the
            // completion step splits on "-" to get the three parts back, so this format must stay
            // in step with that split.
            tvCity.text =
                String.format("%s-%s-%s", address.province, address.city, address.region)
            editDetail.setText(address.address)
        }
        titleView.btnBack.setOnClickListener(this)
        tvCity.setOnClickListener(this)
        tvComplete.setOnClickListener(this)
    }

    override fun onClickView(v: View?) {
        when (v?.id) {
            R.id.btnBack -> finish()
            R.id.tvCity -> {
                // The soft keyboard is hidden first so it does not stay open over the picker.
                KeyboardUtils.hideSoftInput(this);
                PickerUtils.getInstance(this)
                    .showCityPickerView(object : PickerUtils.OnSelectListener {
                        override fun onSelect(s: String) {
                            // The picker's string replaces the region text as-is, and completion
                            // expects it in the same hyphen-joined form.
                            tvCity.text = s
                        }
                    })
            }
            R.id.tvComplete -> {
                val name: String = editName.text.toString().trim()
                val phone: String = editPhone.text.toString().trim()
                val cityID: String = tvCity.text.toString().trim()
                val address: String = editDetail.text.toString().trim()
                // The checks run in field order and return at the first empty one, so only one
                // toast is shown per tap.
                if (TextUtils.isEmpty(name)) {
                    ToastUtils.showShort("请输入联系人")
                    return
                } else if (TextUtils.isEmpty(phone)) {
                    ToastUtils.showShort("请输入联系方式")
                    return
                } else if (TextUtils.isEmpty(cityID)) {
                    ToastUtils.showShort("请选择地区")
                    return
                } else if (TextUtils.isEmpty(address)) {
                    ToastUtils.showShort("请输入详细地址")
                    return
                }
                val bean = AddressBean()
                bean.linkMan = name
                bean.linkPnone = phone
                val citys: List<String> = cityID.split("-")
                // With fewer than three parts, for example "A-B", the province, city and region
                // stay unset but the bean is still returned; any parts after the third are
                // ignored.
                if (citys.size >= 3) {
                    bean.province = citys[0]
                    bean.city = citys[1]
                    bean.region = citys[2]
                }
                bean.address = address
                val intent: Intent = Intent()
                val bundle: Bundle = Bundle()
                bundle.putSerializable("data", bean)
                intent.putExtras(bundle)
                // The caller reads the bean from the "data" key after this result is set and the
                // screen closes.
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
    }
}
