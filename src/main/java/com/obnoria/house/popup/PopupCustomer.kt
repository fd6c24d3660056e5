/*
 * Shows a bottom-anchored popup that lists UserBean contacts as "name：phone" rows, and dials a
 * contact when its row is tapped. A caller passes entries to updateInfo, which refills
 * customerList in place. The adapter built in init holds that same list, so a refresh is enough to
 * redraw. A tap checks the CALL_PHONE permission and asks for it if missing. Once the permission
 * is held, the row first records a consult through saveConsult when its houseId is non-empty, then
 * opens the dialer and dismisses the popup. Both constructors apply their window settings and then
 * call init, which looks up views inside the layout returned by onCreateContentView.
 */
package com.obnoria.house.popup

import android.Manifest
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.PhoneUtils
import com.blankj.utilcode.util.ScreenUtils
import com.obnoria.house.R
import com.obnoria.house.bean.UserBean
import com.obnoria.house.http.IHttpManager
import com.obnoria.module.adapter.BaseRecyclerAdapter
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.MyObservableSubscriber
import com.obnoria.module.utils.PermissUtils

import permissions.dispatcher.PermissionUtils

import razerdp.basepopup.BasePopupWindow

/**
 * Two constructors differ only in how the maximum height is chosen and in the order of their
 * setter calls. Both finish by calling init.
 */
class PopupCustomer : BasePopupWindow {
    /**
     * This is assigned in init, which runs inside both constructors, so it is set once
     * construction ends. updateInfo still reaches it through a safe call.
     */
    private var customerAdapter: BaseRecyclerAdapter<UserBean>? = null
    private var selectIndex = 0
    /**
     * This list is the adapter's backing data, and click handlers index into it by row position.
     * Change it in place, as updateInfo does, and never reassign it, or the adapter and handlers
     * would keep reading the old list.
     */
    internal val customerList = ArrayList<UserBean>()

    /**
     * The maximum height is half the screen height, e.g. 1920 px gives 960 px. The 0x80 alpha in
     * the background colour makes it roughly half-transparent black.
     */
    constructor(context: Activity) : super(context) {
        setMaxHeight(ScreenUtils.getScreenHeight() / 2)
        setBackPressEnable(true)
        setBackgroundColor(Color.parseColor("#80000000"))
        popupGravity = Gravity.BOTTOM
        init()
    }

    /**
     * The caller's height is used directly as the maximum height, instead of half the screen.
     */
    constructor(context: Context, width: Int, height: Int) : super(context) {
        setMaxHeight(height)
        setBackgroundColor(Color.parseColor("#80000000"))
        popupGravity = Gravity.BOTTOM
        setBackPressEnable(true)
        init()
    }

    /**
     * A null list clears all rows, leaving an empty popup. The whole list is redrawn on every
     * call, not just the rows that changed.
     */
    fun updateInfo(list: List<UserBean>?) {
        customerList.clear()
        if (list != null) {
            customerList.addAll(list)
        }
        customerAdapter?.notifyDataSetChanged()
    }
    private fun init() {
        var tvType=findViewById<TextView>(R.id.tvType)
        var rvPay=findViewById<RecyclerView>(R.id.rvPay)
        var imgClose=findViewById<ImageView>(R.id.imgClose)
        // The title view comes from the popup_pay layout, and this sets its text in code.
        tvType.text="联系客服"
        rvPay.layoutManager = LinearLayoutManager(context)
        // Each row uses view_customer_list. Binding sets the row's text and attaches a fresh click
        // listener that captures this row's position.
        customerAdapter= BaseRecyclerAdapter<UserBean>(customerList,R.layout.view_customer_list,object :BaseRecyclerAdapter.OnBindViewListener<UserBean>{
            override fun onItemViewBinding(viewHolder: RecyclerView.ViewHolder, position: Int) {
                var linContent=viewHolder.itemView.findViewById<LinearLayout>(R.id.linContent)
                var tvName=viewHolder.itemView.findViewById<TextView>(R.id.tvName)
                // For example, name "Wang" and phone "138" give "Wang：138", with a full-width
                // colon. A null field is formatted as the text "null".
                tvName.text= String.format("%s：%s",customerList[position].name,customerList[position].linkPbone)
                linContent.setOnClickListener(object :View.OnClickListener{
                    override fun onClick(p0: View?) {
                        // When the permission is already held, the call happens at once. Otherwise
                        // the same steps run later from the grant callback.
                        if(PermissionUtils.hasSelfPermissions(context,Manifest.permission.CALL_PHONE)){
                            //会去调系统拨号软件的界面
                            if(!TextUtils.isEmpty(customerList[position].houseId)){
                                // This runs only for entries that have a houseId. A null id is
                                // sent as an empty string.
                                saveConsult(customerList[position].houseId?:"",customerList[position].id?:"")
                            }
                            // A null number is passed as an empty string. The popup closes right
                            // after the dialer opens.
                            PhoneUtils.dial(customerList[position].linkPbone ?: "")
                            this@PopupCustomer.dismiss()
                        }else{
                            // Only the CALL_PHONE permission is requested. The steps inside
                            // onGranted repeat the direct branch above, so a change to one branch
                            // must be mirrored in the other.
                            PermissUtils.requestPermission(object : com.blankj.utilcode.util.PermissionUtils.FullCallback {

                                override fun onGranted(permissionsGranted: MutableList<String>) {
                                    when {
                                        null != permissionsGranted -> for (perm in permissionsGranted) {
                                            when (perm) {
                                                Manifest.permission.CALL_PHONE -> {
                                                    if(!TextUtils.isEmpty(customerList[position].houseId)){
                                                        saveConsult(customerList[position].houseId?:"",customerList[position].id?:"")
                                                    }
                                                    PhoneUtils.dial(customerList[position].linkPbone ?: "")
                                                    this@PopupCustomer.dismiss()
                                                }
                                            }
                                        }
                                    }
                                }

                                // On denial nothing happens, and the popup stays open.
                                override fun onDenied(permissionsDeniedForever: MutableList<String>, permissionsDenied: MutableList<String>) {
                                }
                            }, Manifest.permission.CALL_PHONE)

                        }
                    }
                })
            }

        })
        rvPay.adapter=customerAdapter
        // The list is made non-focusable so it does not take focus when the popup appears.
        rvPay.isFocusable=false
        imgClose.setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                dismiss()
            }
        })
    }

    /**
     * The popup slides vertically from offset 1 to 0 over 500 ms. The dismiss animation below
     * plays the same slide in reverse.
     */
    override fun onCreateShowAnimation(): Animation {
        return getTranslateVerticalAnimation(1f, 0f, 500)
    }

    override fun onCreateDismissAnimation(): Animation {
        return getTranslateVerticalAnimation(0f, 1f, 500)
    }

    override fun onCreateContentView(): View {
        // init reads tvType, rvPay and imgClose from this layout, so those ids must exist in it.
        return createPopupById(R.layout.popup_pay)
    }
    /**
     * This sends the house id and contact id as a consult record. Neither callback affects dialing
     * or dismissal, and a failure leaves no visible trace.
     */
    internal fun saveConsult(houseId:String,  masterId:String) {
        HttpRequest.send(IHttpManager.request().saveConsult(houseId,masterId),object :
            MyObservableSubscriber<ResultBean<String>>() {
            override fun onSuccess(t: ResultBean<String>) {
                t.isSuccess
            }

            override fun onFailed(t: String?) {
            }
        })
    }
}
