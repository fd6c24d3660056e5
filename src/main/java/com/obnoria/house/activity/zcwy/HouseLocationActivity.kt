/*
 * Shows a single place on an AMap map: either a house listing or a seller, passed in the launching
 * Intent as a serializable bean and selected by the "type" extra. initView reads the bean, sets
 * the title and calls initMap, which stores the AMap in aMap. initData then fills in the name,
 * distance and address texts, places a custom marker at the bean's coordinates and centres the
 * camera there. The activity forwards its own lifecycle callbacks to the MapView, and the
 * navigation button passes the same coordinates and address to MapUtils.openGaoDeNavi.
 */
package com.obnoria.house.activity.zcwy

import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.amap.api.maps.AMap
import com.amap.api.maps.AMapUtils
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle
import com.makeramen.roundedimageview.RoundedImageView
import com.obnoria.house.MyApp
import com.obnoria.house.R
import com.obnoria.house.bean.HouseBean
import com.obnoria.house.bean.SellerBean
import com.obnoria.module.activity.BaseActivity
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.custom.TitleView
import com.obnoria.module.utils.AppUtils
import com.obnoria.module.utils.ImageLoader
import com.obnoria.module.utils.MapUtils
import com.obnoria.module.utils.MyBarUtils

import java.math.BigDecimal
import java.math.RoundingMode

class HouseLocationActivity : BaseActivity(), IClickListener {
    /**
     * Filled only when type is 0; read by initData and by the navigation click.
     */
    private var houseBean: HouseBean? = null
    /**
     * Filled when type is anything but 0.
     */
    private var sellerBean: SellerBean? = null
    /**
     * Set by initMap; every later map call is skipped while it is null.
     */
    private var aMap: AMap? = null
    /**
     * Read from the "type" extra, or 0 when the Intent has no extras. initView picks the seller
     * for any non-zero value, while initData and onClickView pick it only for 1.
     */
    private var type = 0
    override fun layoutID(): Int {
        return R.layout.activity_house_location
    }

    override fun initView() {
        MyBarUtils.setTitleRL(
            this,
            true, findViewById<View>(R.id.titleView) as TitleView
        )
        // The AMap SDK needs the MapView to receive the saved state before the map is used.
        findViewById<MapView>(R.id.mapView).onCreate(savedState)
        type = if (intent.extras != null) intent.extras!!.getInt("type") else 0
        if (type == 0) {
            houseBean = intent.extras?.getSerializable("house") as HouseBean?
            findViewById<TitleView>(R.id.titleView).tvTitle.text =
                if (houseBean != null) houseBean!!.name else null
        } else {
            sellerBean = intent.extras?.getSerializable("seller") as SellerBean?
            findViewById<TitleView>(R.id.titleView).tvTitle.text =
                if (sellerBean != null) sellerBean!!.name else null
        }
        // initData relies on aMap being set here; while it is null, the marker and camera steps
        // there are skipped.
        initMap()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The MapView keeps its own state, so it must get the bundle to restore the map.
        findViewById<MapView>(R.id.mapView).onSaveInstanceState(outState)
    }

    override fun onPause() {
        super.onPause()
        // The MapView must follow the activity's pause and resume (next method) so that the map
        // stops and restarts rendering with it.
        findViewById<MapView>(R.id.mapView).onPause()
    }

    override fun onResume() {
        super.onResume()
        findViewById<MapView>(R.id.mapView).onResume()
    }

    override fun initData() {
        // Seller branch; nothing is shown when no seller bean arrived.
        if (type == 1) {
            if (null != sellerBean) {
                (findViewById<View>(R.id.tvVillage) as TextView).text =
                    String.format("%s", sellerBean!!.name)
                (findViewById<View>(R.id.imgSellerLogo) as RoundedImageView).visibility =
                    View.VISIBLE
                // After the logo, tvAddress shows the straight-line distance and then the address.
                // The distance runs from MyApp.aMapLocation to the seller, using 0.0 for any
                // missing coordinate, and is shown in kilometres rounded up to two places. For
                // example, 1234.5 m becomes 1.2345 and shows as "1.24km …".
                ImageLoader.showImage(
                    this, sellerBean!!.logo,
                    R.drawable.bg_img_def,
                    findViewById<View>(R.id.imgSellerLogo) as RoundedImageView
                )
                (findViewById<View>(R.id.tvAddress) as TextView).text = String.format(
                    "%skm %s", BigDecimal(
                        (AMapUtils.calculateLineDistance(
                            LatLng(
                                MyApp.aMapLocation?.latitude ?: 0.0,
                                MyApp.aMapLocation?.longitude ?: 0.0
                            ), LatLng(
                                sellerBean!!.lat ?: 0.0,
                                sellerBean!!.lon ?: 0.0
                            )
                        ) / 1000).toString()
                    ).setScale(2, RoundingMode.UP), sellerBean!!.address
                )
                //把控件变成bitmap对象，绑定到指定的位置
                //初始化自定义MarkerOptions对象
                val markerOptions = MarkerOptions()
                // The marker icon is drawn from an inflated layout. Its label is set first, then
                // AppUtils.convertViewToBitmap turns the view into the bitmap used as the icon.
                val view = View.inflate(this, R.layout.view_map_marker, null)
                val tvVillageName = view.findViewById<TextView>(R.id.tvVillageName)
                tvVillageName.text = sellerBean!!.name
                markerOptions.position(
                    LatLng(
                        sellerBean!!.lat ?: 0.0, sellerBean!!.lon ?: 0.0
                    )
                )
                // The marker cannot be dragged and lies flat on the map surface.
                markerOptions.draggable(false)
                markerOptions.setFlat(true)
                markerOptions.icon(
                    BitmapDescriptorFactory.fromBitmap(
                        AppUtils.convertViewToBitmap(
                            view
                        )
                    )
                )
                if (null != aMap) aMap!!.addMarker(markerOptions)
                // changeLatLng moves only the centre, so the zoom of 14 set in initMap is kept.
                if (null != aMap) aMap!!.moveCamera(
                    CameraUpdateFactory.changeLatLng(
                        LatLng(sellerBean!!.lat ?: 0.0, sellerBean!!.lon ?: 0.0)
                    )
                )
            }
        } else {
            if (null != houseBean) {
                (findViewById<View>(R.id.tvVillage) as TextView).text =
                    String.format("%s %s", houseBean!!.position, houseBean!!.village)
                (findViewById<View>(R.id.tvAddress) as TextView).text = String.format(
                    "%skm %s", BigDecimal(
                        (AMapUtils.calculateLineDistance(
                            LatLng(
                                MyApp.aMapLocation?.latitude ?: 0.0,
                                MyApp.aMapLocation?.longitude ?: 0.0
                            ), LatLng(
                                if (houseBean!!.lat != null) houseBean!!.lat!!.toDouble() else 0.0,
                                if (houseBean!!.lon != null) houseBean!!.lon!!.toDouble() else 0.0
                            )
                        ) / 1000).toString()
                    ).setScale(2, RoundingMode.UP), houseBean!!.address
                )
                //把控件变成bitmap对象，绑定到指定的位置
                //初始化自定义MarkerOptions对象
                val markerOptions = MarkerOptions()
                val view = View.inflate(this, R.layout.view_map_marker, null)
                val tvVillageName = view.findViewById<TextView>(R.id.tvVillageName)
                // The house marker is labelled with the village rather than the name.
                tvVillageName.text = houseBean!!.village
                markerOptions.position(
                    LatLng(
                        if (houseBean!!.lat != null) houseBean!!.lat!!.toDouble() else 0.0, if (houseBean!!.lon != null) houseBean!!.lon!!.toDouble() else 0.0
                    )
                )
                markerOptions.draggable(false)
                markerOptions.setFlat(true)
                markerOptions.icon(
                    BitmapDescriptorFactory.fromBitmap(
                        AppUtils.convertViewToBitmap(
                            view
                        )
                    )
                )
                if (null != aMap) aMap!!.addMarker(markerOptions)
                if (null != aMap) aMap!!.moveCamera(
                    CameraUpdateFactory.changeLatLng(
                        LatLng(if (houseBean!!.lat != null) houseBean!!.lat!!.toDouble() else 0.0, if (houseBean!!.lon != null) houseBean!!.lon!!.toDouble() else 0.0)
                    )
                )
            }
        }
        // The listeners are attached after both branches, so back and navigation work even when no
        // bean was passed.
        findViewById<TextView>(R.id.tvNavigation).setOnClickListener(this@HouseLocationActivity)
        findViewById<TitleView>(R.id.titleView).btnBack.setOnClickListener(
            this@HouseLocationActivity
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<MapView>(R.id.mapView).onCreate(savedInstanceState)
    }

    /**
     * 初始化地图设置
     */
    fun initMap() {
        val mapView = findViewById<MapView>(R.id.mapView)
        aMap = mapView.map
        // Sets the starting zoom level; later camera moves only change the centre.
        if (null != aMap) aMap!!.moveCamera(CameraUpdateFactory.zoomTo(14f))
        // UiSettings is read only when the map exists; otherwise it stays null and the zoom-button
        // setting is skipped.
        val mUiSettings = if (null != aMap) aMap!!.uiSettings else null //实例化UiSettings类对象
        val myLocationStyle = MyLocationStyle()
        if (null != mUiSettings) mUiSettings.isZoomControlsEnabled = false
        // The own-location layer is off; the style on the next line is a default MyLocationStyle.
        if (null != aMap) aMap!!.isMyLocationEnabled = false
        if (null != aMap) aMap!!.myLocationStyle = myLocationStyle
    }

    override fun onClickView(view: View?) {
        when (view?.id) {
            R.id.btnBack -> finish()
            // Coordinates are passed as strings through "%s" on a Double, so 31.2 becomes "31.2".
            // A missing value becomes "0.0" and a missing address becomes "".
            R.id.tvNavigation -> if (type == 1) MapUtils.openGaoDeNavi(
                this,
                String.format("%s", sellerBean?.lat ?: 0.0),
                String.format("%s", sellerBean?.lon ?: 0.0),
                sellerBean?.address ?: ""
            ) else MapUtils.openGaoDeNavi(
                this,
                String.format("%s", houseBean?.lat?.toDouble() ?: 0.0),
                String.format("%s", houseBean?.lon?.toDouble() ?: 0.0),
                houseBean?.address ?: ""
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the MapView together with the activity.
        findViewById<MapView>(R.id.mapView).onDestroy()
    }
}
