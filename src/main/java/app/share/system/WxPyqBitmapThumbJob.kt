/*
 * Wraps ShareWbWBUtils.bitmapToThumbData without switching dispatcher, so encoding runs on the
 * caller's thread.
 */
package app.share.system

import android.graphics.Bitmap

/**
 * 工人任务:生成bitmap缩略图
 */
class WxPyqBitmapThumbJob(
    private val bitmap: Bitmap,
) {

    suspend fun run():ByteArray {
        return ShareWbWBUtils.bitmapToThumbData(bitmap, false)
    }

}
