/*
 * Builds the profile screen: a header with avatar, nickname and points, a four-tile grid of
 * shortcuts and a vertical menu, both filled from parallel name and icon lists. initView creates
 * the two adapters over func1List and func2List and wires their click handlers, and initData then
 * fills those lists and notifies the adapters. Whenever the screen is resumed or shown again, a
 * logged-in user is fetched through userInfo, which caches the result in MyApp.userBean and calls
 * updateInfo. updateInfo switches the header and the sixth menu entry between the logged-in and
 * logged-out states, and that entry's label is what decides whether a tap logs out or opens login.
 */
package com.obnoria.house.fragment

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.jpush.android.api.JPushInterface
import com.blankj.utilcode.util.Utils
import com.obnoria.house.MyApp
import com.obnoria.house.R
import com.obnoria.house.activity.LoginActivity
import com.obnoria.house.activity.address.AddressListActivity
import com.obnoria.house.activity.integral.IntegralDetailActivity
import com.obnoria.house.activity.integral.IntegralStoreActivity
import com.obnoria.house.activity.order.OrderListActivity
import com.obnoria.house.activity.order.OrderServerActivity
import com.obnoria.house.activity.personal.FeedbackActivity
import com.obnoria.house.activity.personal.MyAttestationActivity
import com.obnoria.house.activity.personal.MyCollectActivity
import com.obnoria.house.activity.personal.PersonalInfoActivity
import com.obnoria.house.activity.personal.PropertyManagerActivity
import com.obnoria.house.activity.personal.SettingActivity
import com.obnoria.house.bean.UserBean
import com.obnoria.house.http.IHttpManager
import com.obnoria.module.BaseApp
import com.obnoria.module.adapter.BaseNotEmptyRecyclerAdapter
import com.obnoria.module.bean.OtherBean
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.callback.OnCallback
import com.obnoria.module.custom.CustomDialog
import com.obnoria.module.fragment.BaseFragment
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.MyObservableSubscriber
import com.obnoria.module.http.ShareUtils
import com.obnoria.module.utils.AppUtils
import com.obnoria.module.utils.ImageLoader
import com.obnoria.module.utils.MyBarUtils
import java.math.RoundingMode

/**
 * The fragment is its own IClickListener, and that listener handles only the header row and the
 * points text wired in initData.
 */
@Suppress("UNREACHABLE_CODE")
class PersonalFragment : BaseFragment(), IClickListener {

    /**
     * Null until initView builds it, so the notify calls below use safe calls.
     */
    private var func1Adapter: BaseNotEmptyRecyclerAdapter<OtherBean>? = null //第一组功能
    private var func2Adapter: BaseNotEmptyRecyclerAdapter<OtherBean>? = null //第二组功能

    /**
     * Filled in initData by pairing fun1Names[i] with fun1Imgs[i], so both arrays must keep the
     * same length, and their order must match the positions 0 to 3 used in the grid's click
     * handler.
     */
    var func1List = ArrayList<OtherBean>()
    private val fun1Names = arrayListOf("我的收藏", "商品订单", "服务订单", "积分商城")
    private val fun1Imgs =
        arrayListOf(R.drawable.icon_wdsc, R.drawable.icon_spdd_1, R.drawable.icon_fwdd_1, R.drawable.icon_jfsc)

    /**
     * Index 5 of this list is the slot that updateInfo relabels between the logout label and
     * "去登录".
     */
    var func2List = ArrayList<OtherBean>()
    /**
     * The order is fixed by the position switch in the menu click handler: 0 asset manager, 1
     * verification, 2 addresses, 3 feedback, 4 settings, 5 logout or login.
     */
    private val fun2Names = arrayListOf("资产管家", "我的认证", "地址管理", "意见反馈", "设置", "退出登录")
    private val fun2Imgs = arrayListOf(
        R.drawable.icon_zcgj, R.drawable.icon_wdrz, R.drawable.icon_dzgl,
        R.drawable.icon_yjfk, R.drawable.icon_set, R.drawable.icon_tcdl
    )

    /**
     * Runs when a host shows or hides this fragment. On show, a logged-in user first sees the
     * cached MyApp.userBean right away, then userInfo replaces it with fresh server data.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            MyBarUtils.setTitle(requireActivity(), false)

            if (AppUtils.isLogin()) {
                updateInfo(MyApp.userBean)
                userInfo()
            } else {
                updateInfo(null)
            }
        }
    }

    /**
     * Both RecyclerViews have nested scrolling turned off. The first becomes a four-column grid
     * and the second a single vertical list.
     */
    override fun initView() {
        MyBarUtils.setTitle(requireActivity(), false)

        val rvFunc1 = requireView().findViewById<RecyclerView>(R.id.rvFunc1)
        rvFunc1.isNestedScrollingEnabled = false
        val rvFunc11 = requireView().findViewById<RecyclerView>(R.id.rvFunc1)
        // Four columns put the four entries of fun1Names in one row.
        rvFunc11.layoutManager = GridLayoutManager(requireActivity(), 4)
        val rvFunc2 = requireView().findViewById<RecyclerView>(R.id.rvFunc2)
        rvFunc2.isNestedScrollingEnabled = false
        val rvFunc4 = requireView().findViewById<RecyclerView>(R.id.rvFunc2)
        rvFunc4.layoutManager = LinearLayoutManager(requireActivity())

        func1Adapter = BaseNotEmptyRecyclerAdapter(func1List, R.layout.view_personal_func_1_list, object : BaseNotEmptyRecyclerAdapter.OnBindViewListener<OtherBean> {
            override fun onItemViewBinding(viewHolder: BaseNotEmptyRecyclerAdapter<OtherBean>.ViewHolder, position: Int) {
                val linContent = viewHolder.itemView.findViewById<LinearLayout>(R.id.linContent)
                val imgLogo = viewHolder.itemView.findViewById<ImageView>(R.id.imgLogo)
                val tvFunName = viewHolder.itemView.findViewById<TextView>(R.id.tvFunName)

                // img holds a drawable resource ID from fun1Imgs, not a URL.
                ImageLoader.showImage(requireActivity(), func1List[position].img, imgLogo)
                tvFunName.text = func1List[position].name

                linContent.setOnClickListener(object : IClickListener {
                    override fun onClickView(view: View?) {
                        // The points store opens even for a logged-out user. Every other tile goes
                        // through isLogin, which shows a prompt and returns false when nobody is
                        // logged in.
                        if (position == 3) { //积分商城
                            startActivity(Intent(requireActivity(), IntegralStoreActivity::class.java))
                            return
                        }
                        if (isLogin()) {
                            when (position) {
                                0 -> { //我的收藏
                                    startActivity(Intent(requireActivity(), MyCollectActivity::class.java))
                                }
                                1 -> { //商品订单
                                    startActivity(Intent(requireActivity(), OrderListActivity::class.java))
                                }
                                2 -> { //服务订单
                                    startActivity(Intent(requireActivity(), OrderServerActivity::class.java))
                                }
                                3 -> { //积分商城
                                    startActivity(Intent(requireActivity(), IntegralStoreActivity::class.java))
                                }
                            }
                        }
                    }
                })
            }
        })
        requireView().findViewById<RecyclerView>(R.id.rvFunc1).adapter = func1Adapter

        func2Adapter = BaseNotEmptyRecyclerAdapter(func2List, R.layout.view_personal_func_2_list, object : BaseNotEmptyRecyclerAdapter.OnBindViewListener<OtherBean> {
            override fun onItemViewBinding(viewHolder: BaseNotEmptyRecyclerAdapter<OtherBean>.ViewHolder, position: Int) {
                val linContent = viewHolder.itemView.findViewById<LinearLayout>(R.id.linContent)
                val imgLogo = viewHolder.itemView.findViewById<ImageView>(R.id.imgLogo)
                val tvFunName = viewHolder.itemView.findViewById<TextView>(R.id.tvFunName)

                ImageLoader.showImage(requireActivity(), func2List[position].img, imgLogo)
                tvFunName.text = func2List[position].name

                linContent.setOnClickListener(object : IClickListener {
                    override fun onClickView(view: View?) {
                        // Settings is handled before any login check, so it opens in both states.
                        if (position == 4) { //设置
                            startActivity(Intent(requireActivity(), SettingActivity::class.java))
                            return
                        }
                        // When logged out, updateInfo has renamed item 5 to this exact string, so
                        // a tap on it opens login instead of the logout dialog. The text compared
                        // here must match what updateInfo writes.
                        if (func2List[position].name == "去登录") {
                            startActivity(Intent(requireActivity(), LoginActivity::class.java))
                            return
                        }
                        if (isLogin()) {
                            when (position) {
                                0 -> { // 资产管家
                                    startActivity(Intent(requireActivity(), PropertyManagerActivity::class.java))
                                }
                                1 -> { // 我的认证
                                    startActivity(Intent(requireActivity(), MyAttestationActivity::class.java))
                                }
                                2 -> { // 地址管理
                                    startActivity(Intent(requireActivity(), AddressListActivity::class.java))
                                }
                                3 -> { // 意见反馈
                                    startActivity(Intent(requireActivity(), FeedbackActivity::class.java))
                                }
                                4 -> { // 设置
                                    startActivity(Intent(requireActivity(), SettingActivity::class.java))
                                }
                                5 -> { //退出登录
                                    // Only a callback value of 1 goes ahead with logout, the same
                                    // confirm value isLogin checks.
                                    CustomDialog.showAlert(requireActivity(), "确定要退出登录吗？",
                                        2, object : OnCallback<Int> {
                                            override fun callback(t: Int?) {
                                                if (t == 1) {
                                                    ///注销极光推送的用户身份别名
                                                    ///int sequence,当前操作序列号
                                                    JPushInterface.deleteAlias(context, 1)

                                                    // Local session state is cleared before login is
                                                    // launched. The intent is started from the
                                                    // application context, which Android only allows
                                                    // with FLAG_ACTIVITY_NEW_TASK, and CLEAR_TASK (valid
                                                    // only together with NEW_TASK) empties the existing
                                                    // back stack so the user cannot go back into
                                                    // logged-in screens.
                                                    BaseApp.instance.removeAll()
                                                    ShareUtils.clearAll(requireActivity())
                                                    val intent = Intent()
                                                    intent.component = ComponentName(Utils.getApp(), LoginActivity::class.java)
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) // If set, this activity will become the start of a new task on this history stack.
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) // If set, and the activity being launched is already running in the current task,
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK) // If set, any existing task associated with the activity is cleared before it is started.
                                                    Utils.getApp().startActivity(intent)
                                                }
                                            }
                                        }
                                    )
                                }
                            }
                        }
                    }
                })
            }
        })
        requireView().findViewById<RecyclerView>(R.id.rvFunc2).adapter = func2Adapter

    }

    /**
     * The default avatar is drawn first. It stays if MyApp.userBean is null, and updateInfo
     * overwrites it when a cached user exists.
     */
    override fun initData() {
        ImageLoader.showImage(requireActivity(), R.drawable.icon_mrtx, requireView().findViewById(R.id.imgHead))
        val userBean = MyApp.userBean
        if (userBean != null) {
            updateInfo(userBean)
        }

        // Each call appends to func1List and func2List, so the menus hold one copy of each entry
        // only as long as this runs once per view.
        for (i in fun1Names.indices) {
            val otherBean = OtherBean()
            otherBean.name = fun1Names[i]
            otherBean.img = fun1Imgs[i]
            func1List.add(otherBean)
        }
        func1Adapter?.notifyDataSetChanged()

        // After this loop func2List has six entries, so the size guard in updateInfo passes from
        // now on and index 5 can be relabeled.
        for (i in fun2Names.indices) {
            val otherBean = OtherBean()
            otherBean.name = fun2Names[i]
            otherBean.img = fun2Imgs[i]
            func2List.add(otherBean)
        }
        func2Adapter?.notifyDataSetChanged()

        // Both views send clicks to onClickView below.
        requireView().findViewById<RelativeLayout>(R.id.rlUserInfo).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvIntegral).setOnClickListener(this)
    }


    /**
     * Unlike onHiddenChanged, no cached data is drawn here. A logged-in header changes only when
     * userInfo succeeds.
     */
    override fun onResume() {
        super.onResume()
        if (AppUtils.isLogin()) {
            userInfo()

        } else {
            updateInfo(null)
        }
    }

    /**
     * Both targets need a session. When logged out, isLogin shows its prompt and nothing opens.
     */
    override fun onClickView(view: View?) {
        when (view?.id) {
            R.id.rlUserInfo -> {
                if (isLogin()) {
                    val intent = Intent(requireActivity(), PersonalInfoActivity::class.java)
                    startActivity(intent)
                }
            }
            R.id.tvIntegral -> {
                if (isLogin()) {
                    val intent = Intent(requireActivity(), IntegralDetailActivity::class.java)
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * The branch depends on AppUtils.isLogin(), not on whether userBean is null. A null argument
     * while logged in shows an empty nickname and the default avatar, and the points text shows
     * "null".
     */
    @SuppressLint("SetTextI18n")
    private fun updateInfo(userBean: UserBean?) {
        if (AppUtils.isLogin()) {
            // The guard skips the relabel while func2List has fewer than six entries, for example
            // before initData has filled it.
            if (func2List.size > 5) {
                func2List[5].name = "退出登录"
                func2Adapter?.notifyItemChanged(5)
            }
            requireView().findViewById<TextView>(R.id.tvUserName).text = userBean?.nickname
            requireView().findViewById<TextView>(R.id.tvIntegral).visibility = View.VISIBLE

            ImageLoader.showImage(requireActivity(), userBean?.headImg, R.drawable.icon_mrtx, requireView().findViewById(R.id.imgHead))
            // setScale(2, RoundingMode.UP) rounds away from zero to two decimals, so 12.341 shows
            // as 12.35 and 12 shows as 12.00.
            requireView().findViewById<TextView>(R.id.tvIntegral).text = String.format("积分：%s", userBean?.integral?.setScale(2, RoundingMode.UP))
        } else {
            if (func2List.size > 5) {
                func2List[5].name = "去登录"
                func2Adapter?.notifyItemChanged(5)
            }
            requireView().findViewById<TextView>(R.id.tvUserName).text = "去登录"
            requireView().findViewById<TextView>(R.id.tvIntegral).visibility = View.GONE
            ImageLoader.showImage(requireActivity(), R.drawable.icon_mrtx, requireView().findViewById(R.id.imgHead))
        }
    }

    /**
     * Returns at once. The dialog answers later, so callers always get false when logged out, and
     * login opens only if the user confirms with callback value 1.
     */
    fun isLogin(): Boolean {
        if (!AppUtils.isLogin()) {
            CustomDialog.showAlert(requireActivity(), "您还未登录，是否登录?", 2, object : OnCallback<Int> {
                override fun callback(t: Int?) {
                    if (t == 1) {
                        startActivity(Intent(requireActivity(), LoginActivity::class.java))
                    }
                }
            })
            return false
        }
        return true
    }

    /**
     * The layout resource for this screen, which must contain rvFunc1, rvFunc2, rlUserInfo,
     * tvIntegral, tvUserName and imgHead, since these are looked up by ID above.
     */
    override fun layoutID(): Int {
        return R.layout.fragment_personal
    }


    /**
     * 获取个人信息
     */
    private fun userInfo() {
        // A response counts only when isSuccess is true and data is non-null. The cache is always
        // updated, but views are touched only while the fragment is added and has a view, because
        // requireView throws IllegalStateException once the view is gone and a reply can arrive
        // after that.
        HttpRequest.send(IHttpManager.request().userInfo(), object : MyObservableSubscriber<ResultBean<UserBean>>() {
            override fun onSuccess(t: ResultBean<UserBean>) {
                if (t.isSuccess) {
                    val userBean = t.data
                    userBean?.let {
                        MyApp.userBean = userBean
                        if (isAdded && view != null) {
                            updateInfo(userBean)
                        }
                    }
                }
            }

            // Failures leave both the cache and the header as they were.
            override fun onFailed(t: String?) {
            }
        })
    }

}
