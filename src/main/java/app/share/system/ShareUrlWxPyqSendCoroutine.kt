/*
 * Builds a WeChat webpage message for the Moments timeline and sends it. The thumbnail is
 * downloaded and compressed on the IO dispatcher. The message and request are then assembled and
 * passed to the application's IWXAPI, which MyApplication.onCreate must already have registered.
 */
package app.share.system

import com.aea.jhtt.base.MyApplication
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 分享网页到朋友圈,由 ShareUrlToWxPyqCoroutine 在主线程调用
suspend fun ShareUrlWxPyqSendCoroutine(
    shareImageUrl: String,
    shareUrl: String,
    shareTitle: String,
    shareContent: String
) {
    // 在IO线程加载缩略图数据
    val thumb = withContext(Dispatchers.IO) { ShareWbWBUtils.loadThumbBytes(shareImageUrl) }

    //用WXWebpageObject对象初始化一个WXMediaMessage对象，填写标题、描述
    val msg = WXMediaMessage(WXWebpageObject(shareUrl)).apply {
        title = shareTitle
        description = shareContent
        // A failed download gives an empty array, and an oversized result exceeds the limit; in
        // both cases thumbData stays unset and the page is still sent.
        if (thumb.size in 1..ShareWbWBUtils.THUMB_MAX_BYTES) {
            thumbData = thumb
        }
    }

    //构造一个Req
    val req = SendMessageToWX.Req().apply {
        transaction = ShareWbWBUtils.buildTransaction("webpage")
        message = msg
        scene = SendMessageToWX.Req.WXSceneTimeline
    }

    //调用api接口，发送数据到微信
    MyApplication.getWxApi().sendReq(req)
}
