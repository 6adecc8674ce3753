/*
 * Shares a video link to the WeChat timeline. It loads the thumbnail on IO, then builds a
 * WXVideoObject message on the main dispatcher and sends it through the application's WeChat API.
 */
package app.share.system

import com.aea.jhtt.base.MyApplication
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXVideoObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ShareVideoToWxPyqCoroutine(
    shareThumbUrl: String,
    shareUrl: String,
    shareTitle: String,
    shareContent: String
) {
    withContext(Dispatchers.Main) {
        // 在IO线程加载缩略图数据
        withContext(Dispatchers.IO) { ShareWbWBUtils.loadThumbBytes(shareThumbUrl) }.let { thumb ->
            //初始化一个WXVideoObject，填写url
            val video = WXVideoObject()
            video.videoUrl = shareUrl

            //用WXVideoObject对象初始化一个WXMediaMessage对象，填写标题、描述
            val msg = WXMediaMessage(video).apply {
                title = shareTitle
                description = shareContent
                // The thumbnail is kept only when it has 1 to THUMB_MAX_BYTES bytes. A zero-length
                // result from the loader means the message goes out with no thumbnail.
                if (thumb.size in 1..ShareWbWBUtils.THUMB_MAX_BYTES) {
                    thumbData = thumb
                }
            }

            //构造一个Req
            val req = SendMessageToWX.Req().apply {
                transaction = ShareWbWBUtils.buildTransaction("video")
                message = msg
                // WXSceneTimeline posts to Moments rather than a chat, which is the only
                // difference from ShareVideoToWxCoroutine.
                scene = SendMessageToWX.Req.WXSceneTimeline
            }

            //调用api接口，发送数据到微信
            MyApplication.getWxApi().sendReq(req)
        }
    }
}
