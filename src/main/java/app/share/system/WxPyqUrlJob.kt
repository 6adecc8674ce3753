/*
 * Downloads an image from a URL and posts it to WeChat Moments. The download and thumbnail run on
 * IO, and the message is built on the main dispatcher. The bitmap is then recycled and the request
 * sent through sendReq, as in the chat image share; only the scene differs.
 */
package app.share.system

import android.util.Log
import com.aea.jhtt.base.MyApplication
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 工人任务:微信朋友圈分享
 */
class WxPyqUrlJob(
    private val shareImageUrl: String,
) {

    suspend fun run() {
        // 切换到主线程
        withContext(Dispatchers.Main) {
            //在IO中下载网络图片
            val bitmap = withContext(Dispatchers.IO) {
                ShareWbWBUtils.downloadBitmap(shareImageUrl)
            }
            // If the download yields null, run returns without sending anything or reporting the
            // failure.
            if (bitmap == null) {
                return@withContext
            }

            //在IO中生成缩略图
            val thumb = withContext(Dispatchers.IO) {
                ShareWbWBUtils.bitmapToThumbData(bitmap, false)
            }
            Log.i("TAG", "协程测试:themData=$thumb")

            //构造微信图片对象
            val imgObj = WXImageObject(bitmap)
            //构造微信消息
            val msg = WXMediaMessage()
            //设置缩略图
            if (thumb.size in 1..ShareWbWBUtils.THUMB_MAX_BYTES) {
                msg.thumbData = thumb
            }
            msg.mediaObject = imgObj

            //构造分享请求
            val req = SendMessageToWX.Req()
            req.transaction = ShareWbWBUtils.buildTransaction("img")
            // 分享前收回内存
            if (!bitmap.isRecycled) {
                // Recycling comes after WXImageObject has been built from this bitmap.
                bitmap.recycle()
            }
            req.message = msg
            // WXSceneTimeline sends the image to Moments instead of a chat.
            req.scene = SendMessageToWX.Req.WXSceneTimeline
            MyApplication.getWxApi().sendReq(req)
        }

    }

}
