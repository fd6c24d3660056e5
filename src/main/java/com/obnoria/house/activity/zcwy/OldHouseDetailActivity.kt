/*
 * Shows one resale house's details, looked up either by a house id or by an fkId taken from the
 * launching intent. initView builds the info grids and the AMap view, and initData fills
 * placeholder rows and then starts the HTTP requests. The detail response fills the banner, title,
 * share popup, both grids, the web description, the collect state and a map marker. For fkId
 * lookups it also supplies the house id that the comment, manager, collect and navigation actions
 * use afterwards. The map view's lifecycle calls are forwarded from the activity's own callbacks,
 * and the send, collect and phone actions first check for a stored login token.
 */
package com.obnoria.house.activity.zcwy

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.ToastUtils
import com.google.android.material.appbar.AppBarLayout
import com.makeramen.roundedimageview.RoundedImageView
import com.youth.banner.indicator.RoundLinesIndicator
import com.obnoria.house.R
import com.obnoria.house.activity.LoginActivity
import com.obnoria.house.activity.commodity.EvaluateListActivity
import com.obnoria.house.bean.EvaluateBean
import com.obnoria.house.bean.HouseBean
import com.obnoria.house.bean.UserBean
import com.obnoria.house.http.IHttpManager.request
import com.obnoria.house.popup.PopupCustomer
import com.obnoria.module.BaseApp
import com.obnoria.module.activity.BaseActivity
import com.obnoria.module.activity.PreviewPicActivity
import com.obnoria.module.activity.showPermissionCallWithPermissionCheck
import com.obnoria.module.adapter.Ban2Adapter
import com.obnoria.module.adapter.BaseNotEmptyRecyclerAdapter
import com.obnoria.module.bean.BaseBean
import com.obnoria.module.bean.OtherBean
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.callback.AppBarStateChangeListener
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.callback.OnCallback
import com.obnoria.module.custom.CustomDialog
import com.obnoria.module.enumer.Constance.TOKEN
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.MyObservableSubscriber
import com.obnoria.module.http.ShareUtils
import com.obnoria.module.popup.PopupShare
import com.obnoria.module.util.RegexUtils
import com.obnoria.module.utils.AppUtils
import com.obnoria.module.utils.ImageLoader
import com.obnoria.module.utils.MyBarUtils
import com.obnoria.module.utils.WebViewUtils
import kotlinx.android.synthetic.main.activity_old_house_detail.*
import permissions.dispatcher.PermissionUtils
import java.math.RoundingMode

class OldHouseDetailActivity : BaseActivity(), IClickListener
{
	override fun onSaveInstanceState(outState: Bundle)
	{
		super.onSaveInstanceState(outState)
		// The map view saves its own state beside the activity's, so that
		// mapView.onCreate(savedState) in initMap can restore it.
		mapView.onSaveInstanceState(outState)
	}

	override fun initView()
	{
		MyBarUtils.setTitleRL(this, false, titleView)

		popupCustomer = PopupCustomer(this@OldHouseDetailActivity)

		// The houseId extra wins when both extras are present. A missing extra becomes "" rather
		// than null, so the isEmpty check below covers both the absent and the empty case.
		detailId = if (intent.extras?.getString("houseId") == null) "" else intent.extras!!.getString("houseId")!!
		// without a houseId the house is looked up by its fkId
		if (TextUtils.isEmpty(detailId))
		{
			detailId = if (intent.extras?.getString("fkId") == null) "" else intent.extras!!.getString("fkId")!!
			// fkId stays null when a houseId was given. getHouseDetail, initData and onResume test
			// it to choose between the id path and the fkId path.
			fkId = detailId
		}

		// Nested scrolling is turned off so these lists move with the outer coordinator layout
		// instead of scrolling on their own.
		rvInfo.isNestedScrollingEnabled = false
		rvInfoList.isNestedScrollingEnabled = false
		rvInfo.layoutManager = GridLayoutManager(this@OldHouseDetailActivity, 3)
		rvInfoList.layoutManager = GridLayoutManager(this@OldHouseDetailActivity, 2)
		rvEvaluate.layoutManager = LinearLayoutManager(this@OldHouseDetailActivity)
		rvEvaluate.isNestedScrollingEnabled = false

		initMap()

		// Row 0 holds the total price and gets larger text plus AppUtils.setTextColor over
		// characters 0 to length-1 with a red and a grey colour. The other rows get small grey
		// text.
		infoAdapter = BaseNotEmptyRecyclerAdapter(infoList, R.layout.view_renting_info_list, object : BaseNotEmptyRecyclerAdapter.OnBindViewListener<OtherBean>
		{
			override fun onItemViewBinding(viewHolder: BaseNotEmptyRecyclerAdapter<OtherBean>.ViewHolder, position: Int)
			{
				val tvInfoTitle = viewHolder.itemView.findViewById<TextView>(R.id.tvInfoTitle)
				val tvInfoContent = viewHolder.itemView.findViewById<TextView>(R.id.tvInfoContent)

				tvInfoTitle.text = infoList!![position].name
				tvInfoContent.text = infoList[position].content
				if (!TextUtils.isEmpty(infoList[position].content))
				{
					if (position == 0)
					{
						tvInfoContent.textSize = 15F
						AppUtils.setTextColor(tvInfoContent, 0, tvInfoContent.text.length - 1,
								ContextCompat.getColor(this@OldHouseDetailActivity, R.color.red),
								ContextCompat.getColor(this@OldHouseDetailActivity, R.color.black_999))
					} else
					{
						tvInfoContent.textSize = 10F
						tvInfoContent.setTextColor(ContextCompat.getColor(this@OldHouseDetailActivity, R.color.black_999))
					}
				} else
				{
					// Empty content is set explicitly so that a recycled row never keeps text from
					// an earlier binding.
					tvInfoContent.text = ""
				}
			}
		})
		rvInfo.adapter = infoAdapter

		info2Adapter = BaseNotEmptyRecyclerAdapter(info2List, R.layout.view_old_house_info_list, object : BaseNotEmptyRecyclerAdapter.OnBindViewListener<OtherBean>
		{
			override fun onItemViewBinding(viewHolder: BaseNotEmptyRecyclerAdapter<OtherBean>.ViewHolder, position: Int)
			{
				val tvInfoTitle = viewHolder.itemView.findViewById<TextView>(R.id.tvInfoTitle)
				val tvInfoContent = viewHolder.itemView.findViewById<TextView>(R.id.tvInfoContent)

				tvInfoTitle.text = info2List!![position].name
				tvInfoContent.text = info2List[position].content
			}
		})
		rvInfoList.adapter = info2Adapter
	}

	fun initMap()
	{
		// mapView.onCreate must run before mapView.map is read. It must also run before the
		// onResume, onPause and onDestroy forwards below take effect.
		mapView.onCreate(savedState)
		aMap = mapView.map
		if (aMap != null)
		{
			// Zoom 14 is set once here. The detail response later only recentres with
			// changeLatLng, so this zoom level is kept.
			aMap!!.moveCamera(CameraUpdateFactory.zoomTo(14f))
		}
		val uiSettings = if (aMap == null) null else aMap!!.uiSettings
		val myLocationStyle = MyLocationStyle()
		uiSettings?.isZoomControlsEnabled = false
		aMap?.isMyLocationEnabled = false
		aMap?.myLocationStyle = myLocationStyle
	}

	override fun initData()
	{
		popupShare = PopupShare(this@OldHouseDetailActivity)

		// The app bar becomes a square of screen width by screen width, for example 1080 by 1080
		// on a screen 1080 pixels wide.
		appbar.layoutParams = CoordinatorLayout.LayoutParams(ScreenUtils.getScreenWidth(), ScreenUtils.getScreenWidth())

		// Placeholder rows are built from parallel title and content lists, so each index must
		// exist in both (3 and 12 entries). getHouseDetail overwrites contents by fixed index, so
		// the title order is the contract.
		for (index in infoTitles!!.indices)
		{
			val otherBean = OtherBean()
			otherBean.name = infoTitles!![index]
			otherBean.content = infoContents!![index]
			infoList!!.add(otherBean)
		}
		// The adapter may still be null if initView did not create it, hence the safe call.
		infoAdapter?.notifyDataSetChanged()

		for (index in info2Titles!!.indices)
		{
			val otherBean = OtherBean()
			otherBean.name = info2Titles!![index]
			otherBean.content = info2Contents!![index]
			info2List!!.add(otherBean)
		}
		info2Adapter?.notifyDataSetChanged()

		// The comment adapter starts empty. getCommentList fills evaluateList in place and
		// notifies this adapter.
		evaluateAdapter = BaseNotEmptyRecyclerAdapter(evaluateList, R.layout.view_evaluate_list, object : BaseNotEmptyRecyclerAdapter.OnBindViewListener<EvaluateBean>
		{
			override fun onItemViewBinding(viewHolder: BaseNotEmptyRecyclerAdapter<EvaluateBean>.ViewHolder, position: Int)
			{
				val imgHead = viewHolder.itemView.findViewById<RoundedImageView>(R.id.imgHead)
				val tvName = viewHolder.itemView.findViewById<TextView>(R.id.tvNickname)
				val tvTime = viewHolder.itemView.findViewById<TextView>(R.id.tvCreateTime)
				val tvCommentContent = viewHolder.itemView.findViewById<TextView>(R.id.tvCommentContent)

				tvTime.visibility = View.VISIBLE
				tvTime.text = evaluateList!![position].createTime
				tvName.text = evaluateList!![position].nickname
				tvCommentContent.text = evaluateList!![position].content
				ImageLoader.showImage(this@OldHouseDetailActivity, evaluateList!![position].headImg,
						R.drawable.icon_mrtx, imgHead)
			}
		})
		rvEvaluate.adapter = evaluateAdapter
		rvEvaluate.isFocusable = false

		// The title turns dark only when fully collapsed and stays white while expanded or in
		// between. The colour change is posted to the app bar's queue, and the null check guards a
		// view that is already gone.
		appbar.addOnOffsetChangedListener(object : AppBarStateChangeListener()
		{
			override fun onStateChanged(appBarLayout: AppBarLayout, state: State)
			{
				if (appbar != null)
				{
					appbar.post {
						when (state)
						{
							State.EXPANDED ->
								titleView!!.tvTitle.setTextColor(Color.parseColor("#FFFFFF"))
							State.COLLAPSED ->
								titleView!!.tvTitle.setTextColor(Color.parseColor("#333333"))
							else ->
								titleView!!.tvTitle.setTextColor(Color.parseColor("#FFFFFF"))
						}
					}
				}
			}
		})

		// Without an fkId the three requests are independent and may finish in any order;
		// with an fkId the comment and manager lists wait for the detail to resolve the house id.
		getHouseDetail()
		if (TextUtils.isEmpty(fkId))
		{
			getCommentList()
			getManagerList()
		}

		tvMoreEvaluate!!.setOnClickListener(this)
		flCollect.setOnClickListener(this)
		tvTimeAxis.setOnClickListener(this)
		imgTel.setOnClickListener(this)
		tvSend.setOnClickListener(this)
		titleView.btnBack.setOnClickListener(this)
		titleView!!.btnRightImg.setOnClickListener(this)
	}

	fun initBan()
	{
		// initBan runs after each successful detail response and wires the banner to banList. A
		// tap opens PreviewPicActivity with the tapped index and the image list joined by
		// AppUtils.splitImg.
		banPics.addBannerLifecycleObserver(this)
				.setAdapter(Ban2Adapter(banList ?: arrayListOf()))
				.setIndicator(RoundLinesIndicator(this))
		banPics.setOnBannerListener { data, position ->
			startActivity(Intent(this@OldHouseDetailActivity, PreviewPicActivity::class.java).putExtra("index", position)
					.putExtra("path", AppUtils.splitImg(banList)))
		}
		banPics.start()
	}

	// This adapter is created in initData, not initView, so it stays null until initData runs.
	private var evaluateAdapter: BaseNotEmptyRecyclerAdapter<EvaluateBean>? = null
	private var infoAdapter: BaseNotEmptyRecyclerAdapter<OtherBean>? = null

	// infoList holds rows 0 to 2 in infoTitles order: total price, layout and area. getHouseDetail
	// writes its contents by those indices.
	var infoList: ArrayList<OtherBean> = ArrayList()
	private var infoTitles: ArrayList<String>? = arrayListOf("售价", "房型", "建筑面积")
	private var infoContents: ArrayList<String>? = arrayListOf("", "", "0m²")
	private var info2Adapter: BaseNotEmptyRecyclerAdapter<OtherBean>? = null

	// The 12 titles map one to one onto info2List indices 0 to 11, which getHouseDetail fills in
	// the same order.
	private var info2Titles: ArrayList<String>? = arrayListOf("单价:", "挂牌:", "朝向:", "楼层:", "楼型:", "电梯:", "装修:", "年代:", "用途:", "权属:", "小区:", "位置:")
	private var info2Contents: ArrayList<String>? = arrayListOf("", "", "", "", "", "", "", "", "", "", "", "")
	var info2List: ArrayList<OtherBean> = ArrayList()

	private var evaluateList: ArrayList<EvaluateBean>? = ArrayList()

	var aMap: AMap? = null

	override fun onPause()
	{
		super.onPause()
		// This forwards the pause to the map view so it stops rendering while the activity is
		// hidden.
		mapView!!.onPause()
	}

	override fun onResume()
	{
		super.onResume()
		mapView!!.onResume()
		// With an fkId the house id is known only once the detail has answered.
		if (!managerRequested && (TextUtils.isEmpty(fkId) || houseBean != null))
		{
			getManagerList()
		}
	}

	override fun onDestroy()
	{
		super.onDestroy()
		mapView!!.onDestroy()
	}

	override fun onClickView(v: View?)
	{
		// A null view matches no branch and nothing happens.
		when (v?.id)
		{
			R.id.btnBack -> finish()
			R.id.btnRightImg ->
			{
				// The share popup opens only if it is not already showing, so repeated taps do
				// nothing while it is open.
				if (popupShare != null)
				{
					if (!popupShare!!.isShowing)
					{
						popupShare!!.showPopupWindow()
					}
				}
			}
			R.id.tvSend ->
			{
				// An empty stored token means the user is not logged in. The dialog's callback
				// value 1 opens LoginActivity and this activity stays underneath.
				if (TextUtils.isEmpty(ShareUtils.getContent(BaseApp.instance, TOKEN.v2, "")))
				{
					CustomDialog.showAlert(this@OldHouseDetailActivity, "您还未登录，是否登录?", 2, object : OnCallback<Int>
					{
						override fun callback(t: Int?)
						{
							if (t == 1)
							{
								startActivity(Intent(this@OldHouseDetailActivity, LoginActivity::class.java))
							}
						}
					})
					return
				}
				// The text is trimmed, so input made only of whitespace counts as empty and is
				// rejected.
				val content = editContent.text.toString().trim()
				if (TextUtils.isEmpty(content))
				{
					ToastUtils.showShort("请输入留言")
					return
				}
				publishComment(content)
			}
			R.id.tvMoreEvaluate ->
			{
				// For fkId lookups detailId holds the real house id only after the detail
				// response. Before that it still holds the fkId.
				startActivity(Intent(this@OldHouseDetailActivity, EvaluateListActivity::class.java).putExtra("id", detailId))
			}
			R.id.flCollect ->
			{
				if (TextUtils.isEmpty(ShareUtils.getContent(BaseApp.instance, TOKEN.v2, "")))
				{
					CustomDialog.showAlert(this@OldHouseDetailActivity, "您还未登录，是否登录?", 2, object : OnCallback<Int>
					{
						override fun callback(t: Int?)
						{
							if (t == 1)
							{
								startActivity(Intent(this@OldHouseDetailActivity, LoginActivity::class.java))
							}
						}
					})
					return
				}
				collect()
			}
			R.id.tvTimeAxis ->
			{
				startActivity(Intent(this@OldHouseDetailActivity, TimeAxisActivity::class.java).putExtra("id", detailId))
			}
			R.id.imgTel ->
			{
				if (TextUtils.isEmpty(ShareUtils.getContent(BaseApp.instance, TOKEN.v2, "")))
				{
					CustomDialog.showAlert(this@OldHouseDetailActivity, "您还未登录，是否登录?", 2, object : OnCallback<Int>
					{
						override fun callback(t: Int?)
						{
							if (t == 1)
							{
								startActivity(Intent(this@OldHouseDetailActivity, LoginActivity::class.java))
							}
						}
					})
					return
				}
				// The contact popup shows only once call permission is held. Its manager list is
				// filled by getManagerList, which onResume runs once the user has logged in.
				if (PermissionUtils.hasSelfPermissions(this, *callPermiss))
				{
					if (popupCustomer != null)
					{
						if (!popupCustomer!!.isShowing)
						{
							popupCustomer!!.showPopupWindow()
						}
					}
				} else
				{
					showPermissionCallWithPermissionCheck()
				}
			}
		}
	}

	private var houseBean: HouseBean? = null
	private var popupShare: PopupShare? = null
	private fun getHouseDetail()
	{
		// The id argument is sent only when fkId is empty. For fkId lookups it is null and the
		// fkId alone identifies the house.
		HttpRequest.send(request().getHouseDetail(if (TextUtils.isEmpty(fkId)) detailId else null, fkId), object : MyObservableSubscriber<ResultBean<HouseBean>>(this)
		{
			override fun onSuccess(t: ResultBean<HouseBean>)
			{
				if (t.isSuccess)
				{
					if (t.data != null)
					{
						houseBean = t.data
						// The server's id replaces detailId. A null id keeps the current value.
						detailId = houseBean!!.id ?: detailId
						if (!TextUtils.isEmpty(fkId))
						{
							// On the fkId path these two requests start only here, after detailId
							// is updated, so they use the house id rather than the fkId.
							getCommentList()
							getManagerList()
						}
						// banList is cleared before adding so that a repeated response does not
						// duplicate the banner images.
						banList!!.clear()
						banList!!.addAll(AppUtils.splitImgs(houseBean!!.bannerImg))
						initBan()
						titleView!!.tvTitle.text = houseBean!!.name
						tvHouseTitle.text = houseBean!!.name
						tvVillage.text = String.format("%s %s", houseBean!!.position, houseBean!!.village)
						// The share popup gets the name, the detail with HTML stripped by
						// RegexUtils, a link built from the id, and the first image from
						// splitImgs.
						popupShare?.updateData(if (houseBean!!.name == null) "" else houseBean!!.name!!,
								RegexUtils.replaceHtml(if (houseBean!!.detail == null) "" else houseBean!!.detail!!),
								String.format("https://share.example/communityProperty/share/#/house?id=%s", houseBean!!.id),
								"http://static.example/web/" + AppUtils.splitImgs(houseBean!!.img)[0])
						// The total price is rounded up to two places, so 123.451 becomes 123.46.
						// A null area is shown as 0m².
						infoList!![0].content = String.format("%s万", houseBean!!.priceTotal?.setScale(2, RoundingMode.UP))
						infoList!![1].content =
								if (houseBean!!.houseType == null) "" else houseBean!!.houseType!!
						infoList!![2].content = String.format("%sm²", if (houseBean!!.area == null) "0" else houseBean!!.area)
						infoAdapter?.notifyDataSetChanged()

						// The unit price is rounded up the same way, so 12345.671 becomes
						// 12345.68. Each missing text field falls back to one shared placeholder
						// string.
						info2List!![0].content = String.format("%s元/平", houseBean!!.priceAverage?.setScale(2, RoundingMode.UP))
						info2List!![1].content = String.format("%s", if (houseBean!!.listing == null) "暂无" else houseBean!!.listing)
						info2List!![2].content = String.format("%s", if (houseBean!!.direction == null) "暂无" else houseBean!!.direction)
						info2List!![3].content = String.format("%s", if (houseBean!!.floorLayer == null) "暂无" else houseBean!!.floorLayer)
						info2List!![4].content = String.format("%s", if (houseBean!!.floorType == null) "暂无" else houseBean!!.floorType)
						info2List!![5].content = String.format("%s", if (houseBean!!.lift == null) "暂无" else houseBean!!.lift)
						info2List!![6].content = String.format("%s", if (houseBean!!.trim == null) "暂无" else houseBean!!.trim)
						info2List!![7].content = String.format("%s", if (houseBean!!.year == null) "暂无" else houseBean!!.year)
						info2List!![8].content = String.format("%s", if (houseBean!!.description == null) "暂无" else houseBean!!.description)
						info2List!![9].content = String.format("%s", if (houseBean!!.powerProperties == null) "暂无" else houseBean!!.powerProperties)
						info2List!![10].content = String.format("%s", if (houseBean!!.village == null) "暂无" else houseBean!!.village)
						info2List!![11].content = String.format("%s", if (houseBean!!.position == null) "暂无" else houseBean!!.position)
						info2Adapter?.notifyDataSetChanged()

						WebViewUtils.webViewLoad(if (houseBean!!.detail == null) "" else houseBean!!.detail!!, webContent, "#666666")

						rbCollect.text = houseBean!!.collectionNum
						// The house counts as collected only when isCollection is at least 1. Null
						// or 0 count as not collected.
						rbCollect.isChecked = houseBean!!.isCollection != null && houseBean!!.isCollection!! >= 1
						// getCommentList also writes tvCommentNum from its total. Whichever of the
						// two responses arrives last decides the shown count.
						tvCommentNum.text = String.format("(%s)", houseBean!!.messageNum)

						val markerOptions = MarkerOptions()
						// The marker icon is the inflated marker layout with the village name,
						// turned into a bitmap.
						val view = View.inflate(this@OldHouseDetailActivity, R.layout.view_map_marker, null)
						(view.findViewById<View>(R.id.tvVillageName) as TextView).text = houseBean!!.village
						// A missing latitude or longitude falls back to 0.0, and the camera move
						// below uses the same fallback.
						markerOptions.position(LatLng(if (houseBean!!.lat == null) 0.0 else houseBean!!.lat!!.toDouble(), if (houseBean!!.lon == null) 0.0 else houseBean!!.lon!!.toDouble()))
						markerOptions.draggable(false)
						markerOptions.isFlat = true
						val bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(AppUtils.convertViewToBitmap(view))
						markerOptions.icon(bitmapDescriptor)
						aMap?.addMarker(markerOptions)
						// Tapping the marker passes the whole houseBean as a Serializable under
						// "house". Returning true consumes the click.
						aMap?.setOnMarkerClickListener(object : AMap.OnMarkerClickListener
						{
							override fun onMarkerClick(p0: Marker?): Boolean
							{
								val bundle = Bundle()
								bundle.putSerializable("house", houseBean)
								startActivity(Intent(this@OldHouseDetailActivity, HouseLocationActivity::class.java).putExtras(bundle))
								return true
							}
						})
						bitmapDescriptor?.recycle()
						aMap?.moveCamera(CameraUpdateFactory.changeLatLng(LatLng(if (houseBean!!.lat == null) 0.0 else houseBean!!.lat!!.toDouble(), if (houseBean!!.lon == null) 0.0 else houseBean!!.lon!!.toDouble())))
					}
				} else
				{
					// Code 801 shows a one-button alert that closes the activity when confirmed.
					// Any other failure shows the server message as a toast.
					if (t.code == 801)
					{
						CustomDialog.showAlert(this@OldHouseDetailActivity, "该房源不存在", 1, object : OnCallback<Int>
						{
							override fun callback(t: Int?)
							{
								if (t == 1)
								{
									finish()
								}
							}
						})
					} else
					{
						ToastUtils.showShort(t.msg)
					}
				}
			}

			override fun onFailed(t: String?)
			{
				ToastUtils.showShort(t)
			}

		})
	}

	// The banner image list is filled from the detail's bannerImg and read by Ban2Adapter and the
	// preview intent.
	private var banList: ArrayList<String>? = ArrayList()
	// detailId holds the house id, or the fkId until the detail response resolves it.
	private var detailId: String = ""
	private var managerRequested = false
	private var fkId: String? = null
	private fun getCommentList()
	{
		// On success the list is always cleared, even when data or its list is null. In that case
		// the count shows (0). Failures are ignored.
		HttpRequest.send(request().getCommentList(detailId.toString(), "0", "1", "2"), object : MyObservableSubscriber<ResultBean<BaseBean<EvaluateBean>>>()
		{
			override fun onSuccess(t: ResultBean<BaseBean<EvaluateBean>>)
			{
				if (t.isSuccess)
				{
					evaluateList!!.clear()
					if (t.data != null)
					{
						if (t.data!!.list != null)
						{
							evaluateList!!.addAll(t.data!!.list!!)
						}
					}
					tvCommentNum.text = String.format("(%d)", t.data?.total ?: 0)
					evaluateAdapter?.notifyDataSetChanged()
				}
			}

			override fun onFailed(t: String?)
			{
			}

		})
	}

	private var popupCustomer: PopupCustomer? = null
	private fun publishComment(content: String)
	{
		// A successful post reloads the comment list and clears the input. A failed one leaves the
		// text in place so the user can resend.
		HttpRequest.send(request().publishComment(detailId.toString(), "0", content), object : MyObservableSubscriber<ResultBean<String>>(this)
		{
			override fun onSuccess(t: ResultBean<String>)
			{
				if (t.isSuccess)
				{
					ToastUtils.showShort("操作成功")
					getCommentList()
					editContent.setText("")
				} else
				{
					ToastUtils.showShort(t.msg)
				}
			}

			override fun onFailed(t: String?)
			{
				ToastUtils.showShort(t)
			}

		})
	}

	private fun getManagerList()
	{
		// Without a token the method returns early and leaves managerRequested false, so onResume
		// can try again after login.
		if (TextUtils.isEmpty(ShareUtils.getContent(BaseApp.instance, TOKEN.v2, "")))
		{
			return
		}
		managerRequested = true
		HttpRequest.send(request().getManagerList(detailId.toString()), object : MyObservableSubscriber<ResultBean<BaseBean<UserBean>>>()
		{
			override fun onSuccess(t: ResultBean<BaseBean<UserBean>>)
			{
				if (t.isSuccess)
				{
					if (popupCustomer != null)
					{
						// The list is passed on even when it is null. The contact popup shows it
						// when imgTel is tapped.
						popupCustomer!!.updateInfo(t.data?.list)
					}
				}
			}

			override fun onFailed(t: String?)
			{
			}

		})
	}

	private fun collect()
	{
		// The state is toggled locally rather than reloaded. The check flips and the count parsed
		// from the button text moves by one, but never goes below 0. For example, 5 becomes 6 when
		// the house is collected.
		HttpRequest.send(request().collect(detailId.toString(), "3"), object : MyObservableSubscriber<ResultBean<String>>(this)
		{
			override fun onSuccess(t: ResultBean<String>)
			{
				if (t.isSuccess)
				{
					rbCollect.isChecked = !rbCollect.isChecked
					var collectCount = Integer.parseInt(rbCollect.text.toString())
					if (rbCollect.isChecked)
					{
						collectCount += 1
					} else
					{
						if (collectCount > 0)
						{
							collectCount -= 1
						}
					}
					rbCollect.text = String.format("%d", collectCount)
				} else
				{
					ToastUtils.showShort(t.msg)
				}
			}

			override fun onFailed(t: String?)
			{
				ToastUtils.showShort(t)
			}

		})
	}

	// This is the layout whose views the synthetic imports above reference.
	override fun layoutID(): Int
	{
		return R.layout.activity_old_house_detail
	}
}
