/*
 * Shares web links, plain text or images to four social platforms through the Umeng share SDK.
 * Each public show method first stores its arguments in this singleton's fields. The typed
 * showShare overloads then share at once, while the others open a share board whose click listener
 * later calls share, shareText or shareWeb, which read those fields. Each of those three clears
 * the stored activity once the share starts, so a show call must come before every share.
 */
package com.obnoria.module.custom

import android.app.Activity
import android.graphics.Bitmap

import com.blankj.utilcode.util.LogUtils
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import com.umeng.socialize.utils.ShareBoardlistener
import com.obnoria.module.R

object ShareDialog {
    /**
     * Shared state written by the show methods and read by the share methods; only mActivity is
     * cleared after a share, so title, content, url and bitmap carry over into later calls that do
     * not set them.
     */
    private var mActivity: Activity? = null
    private var mTitle: String? = null
    private var mContent: String? = null
    private var mUrl: String? = null
    private var mBitmap: Bitmap? = null
    /**
     * umeng第三方分享
     */
    private val umShareListener = object : UMShareListener {
        override fun onResult(platform: SHARE_MEDIA) {
        }

        override fun onCancel(platform: SHARE_MEDIA) {
        }

        // Only errors are acted on, by logging the throwable; result, cancel and start do nothing.
        override fun onError(platform: SHARE_MEDIA, t: Throwable?) {
            LogUtils.e("分享出错${t}")
        }

        override fun onStart(share_media: SHARE_MEDIA) {
        }
    }


    private val shareBoardlistener = ShareBoardlistener { _, share_media -> share(share_media) }

    private val shareBoardTextlistener = ShareBoardlistener { _, share_media -> shareText(share_media) }

    /**
     * The cast to String? picks the network-image overload of shareWeb, so board web shares pass
     * no image address.
     */
    private val shareBoardWeblistener = ShareBoardlistener { _, share_media -> shareWeb(share_media, null as String?) }

    /**
     * 分享到各大平台
     * @param type 1:微信好友  2：朋友圈  3：qq好友 4:qq空间
     * @param title 标题
     * @param content 内容
     * @param img 图片
     * @param url 链接
     */
    fun showShare(activity: Activity, type: Int, title: String?, content: String?, img: String?, url: String) {
        mTitle = title
        mContent = content
        mUrl = url
        mActivity = activity
        // Maps the type code to a platform; any code outside 1 to 4 falls back to WEIXIN, so type
        // 0 or 7 shares like type 1.
        val platform = when (type) {
            1 -> SHARE_MEDIA.WEIXIN

            2 -> SHARE_MEDIA.WEIXIN_CIRCLE

            3 -> SHARE_MEDIA.QQ

            4 -> SHARE_MEDIA.QZONE

            else -> SHARE_MEDIA.WEIXIN
        }
        shareWeb(platform, img)
    }

    /**
     * 分享到各大平台
     * @param type 1:微信好友  2：朋友圈  3：qq好友 4:qq空间
     * @param title 标题
     * @param content 内容
     * @param img 图片
     * @param url 链接
     */
    fun showShare(activity: Activity, type: Int, title: String?, content: String?, img: Int?, url: String) {
        mTitle = title
        mContent = content
        mUrl = url
        mActivity = activity
        val platform = when (type) {
            1 -> SHARE_MEDIA.WEIXIN

            2 -> SHARE_MEDIA.WEIXIN_CIRCLE

            3 -> SHARE_MEDIA.QQ

            4 -> SHARE_MEDIA.QZONE

            else -> SHARE_MEDIA.WEIXIN
        }
        // Resolves to the Int overload, which uses a drawable resource for the thumbnail.
        shareWeb(platform, img)
    }

    /**
     * 显示分享dialog
     * @param activity
     * @param id 分享的文章id
     * @param title 分享文章标题
     * @param content 分享文章内容
     * @param url 分享文章的url
     */
    fun showShare(activity: Activity, id: String?, title: String, content: String, url: String) {
        mTitle = title
        mContent = content
        mUrl = url
        mActivity = activity

        // Opens a board limited to the four platforms; the chosen platform reaches shareWeb
        // through shareBoardWeblistener, using the title, content and url stored just above.
        ShareAction(activity)
            .setDisplayList(
                SHARE_MEDIA.WEIXIN,
                SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ,
                SHARE_MEDIA.QZONE
            )
            .setShareboardclickCallback(shareBoardWeblistener)
            .open()
    }

    /**
     * 显示纯文本分享dialog
     * @param activity
     * @param content 分享文章内容
     */
    fun showShareText(activity: Activity, content: String) {
        mContent = content
        mActivity = activity

        ShareAction(activity)
            .setDisplayList(
                SHARE_MEDIA.WEIXIN,
                SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ,
                SHARE_MEDIA.QZONE
            )
            .setShareboardclickCallback(shareBoardTextlistener)
            .open()
    }

    /**
     * 显示分享dialog
     */
    fun showShare(activity: Activity, bitmap: Bitmap?) {
        mBitmap = bitmap
        mActivity = activity

        ShareAction(activity)
            .setDisplayList(
                SHARE_MEDIA.WEIXIN,
                SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ,
                SHARE_MEDIA.QZONE
            )
            .setShareboardclickCallback(shareBoardlistener)
            .open()
    }

    /**
     * 分享图片
     */
    internal fun share(share_media: SHARE_MEDIA) {
        var image: UMImage
        // A stored bitmap wins; without one the image is loaded from mUrl as a network address.
        if (mBitmap != null) {
            image = UMImage(mActivity, mBitmap)
        } else {
            image = UMImage(mActivity, mUrl)//网络图片
        }
        ShareAction(mActivity).setPlatform(share_media)//传入平台
            .setCallback(umShareListener)
            .withText(mContent)
            .withMedia(image)
            .share()

        // Dropping the activity keeps the singleton from holding it after the share is handed to
        // the SDK.
        mActivity = null
    }

    /**
     * 纯文本分享
     * @param share_media  分享平台（微信，qq，。。。）
     */
    internal fun shareText(share_media: SHARE_MEDIA) {
        // The content is sent as both the text and the subject.
        ShareAction(mActivity).setPlatform(share_media)
            .setCallback(umShareListener)
            .withText(mContent)
            .withSubject(mContent)
            .share()
        mActivity = null
    }

    /**
     * 分享网页
     * @param platform 分享到哪里
     */
    private fun shareWeb(platform: SHARE_MEDIA, img: String?) {
        // Builds a link card from the stored url, title and content, with img as the thumbnail
        // address.
        val web = UMWeb(mUrl)
        web.setTitle(mTitle)//标题
        web.setDescription(mContent)//描述
        //网络图片
        val image = UMImage(mActivity, img)
        web.setThumb(image)

        ShareAction(mActivity).setPlatform(platform)//传入平台
            .setCallback(umShareListener)
            .withText(mContent)
            .withMedia(web)
            .share()
        mActivity = null
    }

    /**
     * 分享网页
     * @param platform 分享到哪里
     */
    private fun shareWeb(platform: SHARE_MEDIA, img: Int?) {
        // Works like the String version, but the thumbnail is a drawable resource, defaulting to
        // the launcher background when img is null.
        val web = UMWeb(mUrl)
        web.setTitle(mTitle)//标题
        web.setDescription(mContent)//描述
        //本地图片
        val image = UMImage(mActivity, img ?: R.drawable.ic_launcher_background)
        web.setThumb(image)  //缩略图

        ShareAction(mActivity).setPlatform(platform)//传入平台
            .setCallback(umShareListener)
            .withText(mContent)
            .withMedia(web)
            .share()
        mActivity = null
    }
}
