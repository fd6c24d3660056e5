/*
 * Drives MainActivity's publish menu, the three publish screens and the user's listings under
 * Robolectric, against a StandIn server reset before each test. Photos come in two ways: pickPhoto
 * writes a noise PNG and hands it straight to PictureSelector's result listener. pickPhotos
 * instead writes JPEGs into DCIM/Camera, serves them through a ContentProvider registered for the
 * MediaStore authority, and checks them in the real PictureSelectorActivity. After a publish, the
 * tests read the server's lists, compare uploaded bytes with the objects the server holds under
 * Hgwy_Web/, and open PropertyManagerActivity from the Intent the publish screen started. Audit
 * outcomes are set on the server directly to reach the refused and passed states.
 */
package com.obnoria.house

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.luck.picture.lib.PictureSelectorActivity
import com.luck.picture.lib.config.PictureSelectionConfig
import com.luck.picture.lib.entity.LocalMedia
import com.obnoria.house.activity.commodity.CommodityReplaceDetailActivity
import com.obnoria.house.activity.zcwy.RentingDetailActivity
import com.obnoria.house.activity.personal.PropertyManagerActivity
import com.obnoria.house.activity.publish.PublishIdleActivity
import com.obnoria.house.activity.publish.PublishOldHouseActivity
import com.obnoria.house.activity.publish.PublishRentingActivity
import com.obnoria.house.activity.publish.SelectCategoryActivity
import com.obnoria.house.http.IHttpManager
import com.obnoria.house.popup.PopupPublish
import com.obnoria.module.activity.BaseActivity
import com.obnoria.module.utils.OssUtils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import com.obnoria.module.utils.FileUtils
import org.robolectric.shadows.ShadowContentResolver
import java.io.File
import java.nio.file.Files

/**
 * Publishing: the publish menu, an idle item, a second-hand house and a rental with
 * photos through the picker and the OSS stand-in, and the user's listings.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PublishTest {

    companion object {
        /** The device's storage root, where the picker leaves its compressed photos. */
        val storage: File get() = android.os.Environment.getExternalStorageDirectory()

        @BeforeClass
        @JvmStatic
        fun startServer() {
            StandIn.start()
        }
    }

    /**
     * Read through a getter on each use, so it follows whatever server StandIn holds.
     */
    private val server get() = StandIn.server

    @Before
    fun freshServer() {
        // Reset before each test, so listings published by one test are absent from the next.
        server.reset()
    }

    @Test
    fun publishMenuOpensTheThreePublishScreens() {
        Screens.logIn()
        val main = mainScreen()
        for ((entry, screen) in listOf(R.id.tvXz to PublishIdleActivity::class.java,
                R.id.tvEsf to PublishOldHouseActivity::class.java, R.id.tvCz to PublishRentingActivity::class.java)) {
            // Each menu entry must start its own publish screen; openMenu opens the menu again
            // every round.
            assertEquals(screen.name, openMenu(main, entry).component!!.className)
            // A pause between rounds before the menu is opened again.
            Screens.idle(700)
        }
    }

    @Test
    fun idleItemWithAPhotoReachesTheServerInAuditAndMyListings() {
        val user = Screens.logIn()
        val main = mainScreen()
        val publish = Robolectric.buildActivity(PublishIdleActivity::class.java, openMenu(main, R.id.tvXz)).setup().get()
        text(publish, R.id.editTitle, "旧书桌")
        text(publish, R.id.editDesc, "实木，九成新")
        text(publish, R.id.editPrice, "120")
        text(publish, R.id.editContact, "13800000000")
        publish.findViewById<View>(R.id.tvCategory).performClick()
        // The category button asks SelectCategoryActivity for a result; the same Intent is matched
        // later in receiveResult.
        val ask = shadowOf(publish).nextStartedActivityForResult
        val categories = Robolectric.buildActivity(SelectCategoryActivity::class.java, ask.intent).setup().get()
        val rows = categories.findViewById<RecyclerView>(R.id.rvCategory)
        // The categories are ready when every adapter row shows its linContent, so no placeholder
        // row is left.
        Screens.until("the categories") { ListingTaps.shows(rows, rows.adapter!!.itemCount, R.id.linContent) }
        Screens.idle()
        // The first category is chosen, and its result Intent is fed back as RESULT_OK.
        rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.linContent).performClick()
        shadowOf(publish).receiveResult(ask.intent, Activity.RESULT_OK, shadowOf(categories).resultIntent)
        publish.findViewById<View>(R.id.tvPublish).performClick()
        // Publishing without a photo is refused.
        assertEquals("请上传物品图片", Screens.toast())
        val photos = pickPhotos(publish, R.id.rvPics, "desk.jpg", "drawer.jpg")
        Screens.idle()
        Screens.snapshot(publish, "publish-idle")
        publish.findViewById<View>(R.id.tvPublish).performClick()
        Screens.until("the publish") { publish.isFinishing }
        // The user's newest idle listing, first on page 1, is the one just published.
        val deal = Screens.send(IHttpManager.request().myIdleList(user.id, "1", "20")).first!!.data!!.list!![0]
        // State 0 is the in-audit state, which the listing tab shows as 审核中.
        assertEquals("旧书桌" to 0, deal.name to deal.state)
        // The files the grid returned decode at the 480×360 size the JPEGs were written with.
        assertEquals(listOf(480 to 360, 480 to 360), photos.map { f -> f.inputStream().use(BitmapFactory::decodeStream).run { width to height } })
        // The server keeps the photo names as one comma-joined string; both sides are sorted, so
        // upload order does not matter.
        assertEquals(photos.map { it.name }.sorted(), deal.img!!.split(",").sorted())
        // Each upload lands in example-bucket under Hgwy_Web/ plus the file name, byte for byte.
        photos.forEach { assertArrayEquals(it.readBytes(), server.`object`("example-bucket", "Hgwy_Web/" + it.name)) }
        // After publishing, the screen started my listings, which is opened from that Intent.
        val listings = Robolectric.buildActivity(PropertyManagerActivity::class.java, shadowOf(publish).nextStartedActivity).setup().get()
        // Tab 0 shows the two idle items the fresh server already holds, plus this one.
        val list = tab(listings, 0, R.id.rvCommodity, 3)
        Screens.snapshot(listings, "my-listings")
        assertEquals("审核中", rowText(list, 0, R.id.tvStatus))
    }

    @Test
    fun secondHandHouseWithPhotosIsPublishedAndEditedAfterARefusal() {
        Screens.logIn()
        val main = mainScreen()
        val publish = Robolectric.buildActivity(PublishOldHouseActivity::class.java, openMenu(main, R.id.tvEsf)).setup().get()
        // An empty form is refused on its title first, then on its address.
        publish.findViewById<View>(R.id.tvPublish).performClick()
        assertEquals("请输入房源标题", Screens.toast())
        text(publish, R.id.editTitle, "三室两厅 南北通透")
        publish.findViewById<View>(R.id.tvPublish).performClick()
        assertEquals("请输入房源地址", Screens.toast())
        text(publish, R.id.editDesc, "锦江区东大街1号")
        // 200 × 200 random opaque pixels barely compress (160,000 bytes of raw pixels), so the PNG
        // exceeds 100 KB and takes the path into the image dir.
        val house = pickPhoto(publish, R.id.rvPics, "house.png", File(FileUtils.getImageDir()), 200)
        assertTrue(house.length() > 100 * 1024)
        // The 24-pixel default stays small, so this photo takes the Pictures-folder path.
        val certificate = pickPhoto(publish, R.id.rvProperty, "certificate.png",
            RuntimeEnvironment.getApplication().getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES)!!)
        Screens.idle()
        Screens.snapshot(publish, "publish-old-house")
        publish.findViewById<View>(R.id.tvPublish).performClick()
        Screens.until("the publish") { publish.isFinishing }
        // The publish screen starts my listings with index 2, the second-hand tab.
        assertEquals(2, shadowOf(publish).nextStartedActivity.getIntExtra("index", -1))
        // Type "1" lists second-hand houses; on the fresh server the only one is this listing.
        val listing = myHouses("1")[0]
        assertEquals(0, listing.state)
        // The main photo and the certificate are uploaded separately, each under its own name in
        // the bucket.
        assertArrayEquals(house.readBytes(), server.`object`("example-bucket", "Hgwy_Web/" + listing.img))
        assertArrayEquals(certificate.readBytes(), server.`object`("example-bucket", "Hgwy_Web/" + listing.certImg))
        // Refused with a reason directly on the server, with no screen involved.
        server.auditHouse(listing.id, false, "产证不清晰")
        val listings = Robolectric.buildActivity(PropertyManagerActivity::class.java, Intent().putExtra("index", 2)).setup().get()
        val list = tab(listings, 2, R.id.rvHouse, 1)
        // In this tab, the status shows in tvType.
        assertEquals("审核失败", rowText(list, 0, R.id.tvType))
        // Tapping the refused row opens the publish screen again, for editing.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.rlContent).performClick()
        val edit = Robolectric.buildActivity(PublishOldHouseActivity::class.java, shadowOf(listings).nextStartedActivity).setup().get()
        // The listing loads asynchronously; a title in the field marks it as loaded.
        Screens.until("the listing") { edit.findViewById<TextView>(R.id.editTitle).text.isNotEmpty() }
        assertEquals("审核未通过！\n原因：产证不清晰", edit.findViewById<TextView>(R.id.tvReason).text.toString())
        text(edit, R.id.editTitle, "三室两厅 精装")
        // The refused certificate photo is deleted and none is added.
        edit.findViewById<RecyclerView>(R.id.rvProperty).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.imgClose).performClick()
        Screens.idle()
        edit.findViewById<View>(R.id.tvPublish).performClick()
        Screens.until("the edit") { edit.isFinishing }
        val again = myHouses("1")
        // Still one listing, with the new title and back in audit (state 0).
        assertEquals(listOf("三室两厅 精装" to 0), again.map { it.title to it.state })
        // The main photo is kept unchanged.
        assertEquals(listing.img, again[0].img)
        assertTrue(again[0].certImg.isNullOrEmpty())
    }

    @Test
    fun rentalWithoutPhotosIsPublishedAndDeletedOnlyWhenConfirmed() {
        Screens.logIn()
        val main = mainScreen()
        val publish = Robolectric.buildActivity(PublishRentingActivity::class.java, openMenu(main, R.id.tvCz)).setup().get()
        // Only the title is set, so the address check comes next; a rental needs no photos.
        text(publish, R.id.editTitle, "一室一厅 拎包入住")
        publish.findViewById<View>(R.id.tvPublish).performClick()
        assertEquals("请输入房源地址", Screens.toast())
        text(publish, R.id.editDesc, "武侯区科华北路2号")
        publish.findViewById<View>(R.id.tvPublish).performClick()
        Screens.until("the publish") { publish.isFinishing }
        val listings = Robolectric.buildActivity(PropertyManagerActivity::class.java, shadowOf(publish).nextStartedActivity).setup().get()
        // A rental lands in tab 1.
        val list = tab(listings, 1, R.id.rvHouse, 1)
        Screens.snapshot(listings, "my-rentals")
        assertEquals("审核中", rowText(list, 0, R.id.tvType))
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.tvDel).performClick()
        ListingTaps.answer(R.id.tvCancel)
        // After the cancel, the rental is still on the server.
        assertEquals(1, myHouses("0").size)
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.tvDel).performClick()
        ListingTaps.answer(R.id.tvComplete)
        // Gone from the server, and the list no longer shows a row with a delete button.
        Screens.until("the delete") { myHouses("0").isEmpty() && !ListingTaps.shows(list, 1, R.id.tvDel) }
    }

    @Test
    fun myListingsOpenPassedItemsAndDeleteOnConfirm() {
        val user = Screens.logIn()
        // An empty id creates a new listing; type "0" is the rental kind that myHouses("0") lists.
        val rental = hashMapOf("title" to "两室一厅", "address" to "高新区天府大道3号", "type" to "0", "id" to "")
        assertTrue(Screens.send(IHttpManager.request().publishOldHouse(rental)).first!!.isSuccess)
        // Passed directly on the server, so its row opens the rental detail.
        server.auditHouse(myHouses("0")[0].id, true, null)
        val listings = Robolectric.buildActivity(PropertyManagerActivity::class.java).setup().get()
        // The two idle items the fresh server holds.
        val idle = tab(listings, 0, R.id.rvCommodity, 2)
        idle.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.linContent).performClick()
        // Tapping an idle item opens its detail screen.
        assertEquals(CommodityReplaceDetailActivity::class.java.name, shadowOf(listings).nextStartedActivity.component!!.className)
        idle.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.tvDel).performClick()
        ListingTaps.answer(R.id.tvComplete)
        // After the confirmed delete, one row is left, and the server agrees.
        Screens.until("the delete") { ListingTaps.shows(idle, 1, R.id.tvDel) }
        assertEquals(1, Screens.send(IHttpManager.request().myIdleList(user.id, "1", "20")).first!!.data!!.list!!.size)
        // Tab 1 is brought forward before its list is read.
        listings.findViewById<ViewPager>(R.id.vPager).currentItem = 1
        val rentals = tab(listings, 1, R.id.rvHouse, 1)
        rentals.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.rlContent).performClick()
        val open = shadowOf(listings).nextStartedActivity
        assertEquals(RentingDetailActivity::class.java.name, open.component!!.className)
        // The detail is opened with the id of the listing's houseApiVO.
        assertEquals(myHouses("0")[0].houseApiVO!!.id, open.getStringExtra("houseId"))
    }

    @Test
    fun idleItemChecksItsFieldsLocksInAuditAndIsEditedAfterARefusal() {
        val user = Screens.logIn()
        val publish = Robolectric.buildActivity(PublishIdleActivity::class.java).setup().get()
        // Each call taps publish and returns the toast it left.
        val tap = { publish.findViewById<View>(R.id.tvPublish).performClick(); Screens.toast() }
        assertEquals("请输入标题", tap())
        text(publish, R.id.editTitle, "台灯")
        text(publish, R.id.editDesc, "护眼台灯")
        // A price ending in a dot is refused; 12.5 passes.
        text(publish, R.id.editPrice, "12.")
        assertEquals("请输入正确的价格", tap())
        text(publish, R.id.editPrice, "12.5")
        // A five-digit number is refused as a contact number.
        text(publish, R.id.editContact, "12345")
        assertEquals("请输入正确的联系方式", tap())
        text(publish, R.id.editContact, "13800000000")
        assertEquals("请选择类别", tap())
        // The item is created through the API with category 6001 and a photo name, so the category
        // and photo screens are skipped.
        val item = hashMapOf("name" to "台灯", "linkPhone" to "13800000000", "description" to "护眼台灯", "price" to "12.5", "type" to "6001", "img" to "lamp.png")
        assertTrue(Screens.send(IHttpManager.request().publishIdle(item)).first!!.isSuccess)
        val id = Screens.send(IHttpManager.request().myIdleList(user.id, "1", "20")).first!!.data!!.list!![0].id
        // Passing the id as content opens the screen on that listing.
        val locked = Robolectric.buildActivity(PublishIdleActivity::class.java, Intent().putExtra("content", id)).setup().get()
        Screens.until("the item") { locked.findViewById<TextView>(R.id.editTitle).text.toString() == "台灯" }
        assertEquals("审核中", locked.findViewById<TextView>(R.id.tvStatus).text.toString())
        // A listing in audit is locked, with publish hidden.
        assertEquals(View.GONE, locked.findViewById<View>(R.id.tvPublish).visibility)
        // The price shows with two decimals: 12.5 as 12.50.
        assertEquals("12.50", locked.findViewById<TextView>(R.id.editPrice).text.toString())
        server.auditDeal(id, false, "价格不实")
        val edit = Robolectric.buildActivity(PublishIdleActivity::class.java, Intent().putExtra("content", id)).setup().get()
        // After the refusal, the status line gives the reason on a second line.
        Screens.until("the refused item") { edit.findViewById<TextView>(R.id.tvStatus).text.toString() == "审核失败\n原因：价格不实" }
        text(edit, R.id.editPrice, "10")
        edit.findViewById<View>(R.id.tvPublish).performClick()
        Screens.until("the edit") { edit.isFinishing }
        val again = Screens.send(IHttpManager.request().myIdleList(user.id, "1", "20")).first!!.data!!.list!![0]
        // Price 10 is saved, the state returns to 0 (in audit), and the photo name is kept.
        assertEquals(listOf("10", "0", "lamp.png"), listOf(again.price!!.toPlainString(), "${again.state}", again.img))
        // An unknown id makes the screen show a dialog whose tvSure finishes it.
        val gone = Robolectric.buildActivity(PublishIdleActivity::class.java, Intent().putExtra("content", "404")).setup().get()
        Screens.idle()
        ListingTaps.answer(R.id.tvSure)
        assertTrue(gone.isFinishing)
    }

    private fun mainScreen(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Publishing uploads through the OSS client, so the main screen is returned only once that
        // client exists.
        Screens.until("the OSS client") { OssUtils.get().ossClient != null }
        return main
    }

    /** Taps the publish button of the main screen, then [entry] in the menu; the screen it starts. */
    private fun openMenu(main: MainActivity, entry: Int): Intent {
        // The publish menu is a popup field of the main screen, checked to be showing before its
        // entry is tapped.
        main.findViewById<View>(R.id.imgPublish).performClick()
        Screens.idle()
        val menu = ListingTaps.field<PopupPublish>(main, "popupPublish")
        assertTrue(menu.isShowing)
        menu.findViewById<View>(entry).performClick()
        return shadowOf(main).nextStartedActivity
    }

    /** Grants the camera permissions and [more], then taps the add cell (the last) of [grid]. */
    private fun tapAdd(screen: BaseActivity, grid: Int, vararg more: String): RecyclerView {
        // Granted before the tap, so the add cell goes on to the picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*screen.cameraPermiss, *more)
        val cells = screen.findViewById<RecyclerView>(grid)
        // Lets the grid lay out its cells before one is looked up.
        Screens.idle(900)
        // The last cell is the add cell, whatever the count.
        cells.findViewHolderForAdapterPosition(cells.adapter!!.itemCount - 1)!!.itemView.findViewById<View>(R.id.linImg).performClick()
        return cells
    }

    /**
     * Taps the add cell of [grid], then answers the picker with a made-up photo of [side]² pixels in
     * [dir]: the picker compresses one of 100 KB or more into FileUtils.getImageDir() and copies a
     * smaller one into the app's Pictures folder.
     */
    private fun pickPhoto(screen: BaseActivity, grid: Int, name: String, dir: File = storage, side: Int = 24): File {
        val cells = tapAdd(screen, grid)
        assertTrue(shadowOf(screen).nextStartedActivity.component!!.className.startsWith("com.luck.picture"))
        val file = File(dir, name)
        // Seeded from the name, so the same name always gives the same pixels.
        val noise = java.util.Random(name.hashCode().toLong())
        // OR with Color.BLACK sets the alpha to full, so every pixel is opaque noise.
        val image = Bitmap.createBitmap(IntArray(side * side) { noise.nextInt() or Color.BLACK }, side, side, Bitmap.Config.ARGB_8888)
        file.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Marked as already compressed at the same path, so the screen takes the file as it is.
        val media = LocalMedia().apply { path = file.path; compressPath = file.path; isCompressed = true }
        // The picker's static result listener is called directly, as if the user had chosen the
        // photo.
        PictureSelectionConfig.listener.onResult(mutableListOf(media))
        Screens.idle()
        // One photo cell plus the add cell.
        assertEquals(2, cells.adapter!!.itemCount)
        return file
    }

    /**
     * Taps the add cell of [grid], then in PictureSelector's gallery checks each of the JPEGs [names]
     * (put in DCIM/Camera and listed in the device's media index) and taps its complete button; the
     * files the screen's grid then shows, in the order checked.
     */
    private fun pickPhotos(screen: BaseActivity, grid: Int, vararg names: String): List<File> {
        val app = RuntimeEnvironment.getApplication()
        // mkdirs creates DCIM/Camera if it is missing.
        val camera = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").apply { mkdirs() }
        val photos = names.mapIndexed { i, name ->
            val random = java.util.Random(i.toLong())
            // Seeded by index; even-indexed photos lean red and odd ones blue (that channel gets a
            // base of 120 plus 0–119 noise, green 60–179), so neighbouring photos differ.
            val pixels = IntArray(480 * 360) { Color.rgb(120 * (1 - i % 2) + random.nextInt(120), 60 + random.nextInt(120), 120 * (i % 2) + random.nextInt(120)) }
            File(camera, name).apply { outputStream().use { Bitmap.createBitmap(pixels, 480, 360, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) } }
        }
        // Registered before the gallery opens, so its first query already finds the photos.
        mediaIndex(app, photos)
        // The gallery also needs storage read permission.
        val cells = tapAdd(screen, grid, Manifest.permission.READ_EXTERNAL_STORAGE)
        val gallery = Robolectric.buildActivity(PictureSelectorActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        val rows = gallery.findViewById<RecyclerView>(com.luck.picture.lib.R.id.picture_recycler)
        // The gallery has one row before the photos, so two names give 3 rows, with rows 1 to n
        // being the photos.
        Screens.until("the gallery's photos") { rows.adapter!!.itemCount == 1 + names.size }
        Screens.idle()
        // Rows are checked in order 1..n, the order the grid lists them afterwards.
        for (row in 1..names.size) rows.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<View>(com.luck.picture.lib.R.id.btnCheck).performClick()
        Screens.idle()
        Screens.snapshot(gallery, "gallery")
        gallery.findViewById<View>(com.luck.picture.lib.R.id.picture_tv_ok).performClick()
        // Both must hold: the gallery has finished, and the grid shows n photos plus the add cell.
        Screens.until("the photos on the screen") { gallery.isFinishing && cells.adapter!!.itemCount == 1 + names.size }
        // The adapter's private list of paths, with its last entry, the add cell's, dropped.
        return ListingTaps.field<List<String>>(cells.adapter!!, "list").dropLast(1).map { File(it) }
    }

    /**
     * Stands in for MediaStore's provider, which Robolectric lacks: lists [photos] (the newest
     * first, as the gallery sorts them) in bucket Camera, one page and no thumbnails, and serves
     * their bytes.
     */
    private fun mediaIndex(app: Application, photos: List<File>) {
        val provider = object : ContentProvider() {
            override fun onCreate() = true
            // Bundle query: a limit not ending in " offset 0" is a later page and gets an empty
            // cursor, so only one page exists; no limit, or offset 0, falls through to the full
            // query.
            override fun query(uri: Uri, projection: Array<String>?, args: Bundle?, signal: CancellationSignal?): Cursor =
                if (args?.getString(ContentResolver.QUERY_ARG_SQL_LIMIT)?.endsWith(" offset 0") == false) MatrixCursor(projection)
                else query(uri, projection, null, null, null)
            override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
                MatrixCursor(projection).apply {
                    // Ids count down: with two photos, the first gets _id 2 and the second 1, so
                    // the first is newest.
                    photos.forEachIndexed { i, f ->
                        val row = mapOf("_id" to photos.size - i, "_data" to f.path, "mime_type" to "image/jpeg", "width" to 480,
                            "height" to 360, "duration" to 0, "_size" to f.length(), "bucket_id" to 1, "bucket_display_name" to "Camera",
                            "_display_name" to f.name, "date_added" to f.lastModified() / 1000)
                        // A URI ending in a number returns only the row with that _id, a URI
                        // without one returns every row, and thumbnail URIs return none.
                        if (uri.lastPathSegment?.toLongOrNull() in listOf(null, row["_id"]) && "thumbnails" !in uri.pathSegments) addRow(projection!!.map { row[it] })
                    }
                }
            override fun getType(uri: Uri) = "image/jpeg"
            override fun insert(uri: Uri, values: ContentValues?): Uri? = null
            override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
            override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        }
        // MediaStore content URIs resolve to this provider.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, provider)
        // Each photo gets the same id as its row, so opening the row's content URI streams the
        // file written for it.
        photos.forEachIndexed { i, f ->
            val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photos.size - i.toLong())
            // A fresh stream is opened on each request.
            shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { f.inputStream() }
        }
    }

    /** The list of tab [index] of my listings, once it shows [rows] rows. */
    private fun tab(screen: PropertyManagerActivity, index: Int, list: Int, rows: Int): RecyclerView {
        Screens.idle()
        // The fragment's list, read once its view exists.
        val view = ListingTaps.field<List<Fragment>>(screen, "fragments")[index].requireView().findViewById<RecyclerView>(list)
        // A row with a delete button is a data row, so placeholder rows are not counted.
        Screens.until("$rows rows in tab $index") { ListingTaps.shows(view, rows, R.id.tvDel) }
        Screens.idle()
        return view
    }

    /**
     * Type "0" lists rentals and "1" second-hand houses, first page of up to 20, read from the
     * server.
     */
    private fun myHouses(type: String) = Screens.send(IHttpManager.request().getRentHouseList(type, "1", "20")).first!!.data!!.list!!

    private fun text(screen: Activity, id: Int, value: String) {
        screen.findViewById<TextView>(id).text = value
    }

    private fun rowText(list: RecyclerView, row: Int, id: Int) =
        list.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<TextView>(id).text.toString()
}
