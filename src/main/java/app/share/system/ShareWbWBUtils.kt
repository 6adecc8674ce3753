/*
 * Turns an image URL into capped JPEG thumbnail bytes for open SDK messages. downloadBitmap
 * fetches and decodes the image, bitmapToThumbData scales and compresses it, and loadThumbBytes
 * chains the two, turning any failure into an empty array.
 */
package app.share.system

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.net.URL

/**
 * 微信分享工具:下载图片、生成缩略图数据、生成请求的 transaction
 */
object ShareWbWBUtils {

    // 缩略图最长边
    private const val THUMB_SIZE = 150

    // 微信缩略图数据上限
    const val THUMB_MAX_BYTES = 0x7FFF

    /**
     * 下载并解码网络图片,失败时返回 null
     */
    fun downloadBitmap(url: String): Bitmap? {
        return try {
            URL(url).openStream().use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 生成不超过 32K 的 JPEG 缩略图数据
     */
    fun bitmapToThumbData(bitmap: Bitmap, needRecycle: Boolean): ByteArray {
        // The scale fits the longest side to THUMB_SIZE: 1200x900 gives 0.125 and a 150x112
        // thumbnail, while 40x30 gives 3.75, so that bitmap is used unscaled.
        val scale = THUMB_SIZE.toFloat() / maxOf(bitmap.width, bitmap.height)
        val thumb = if (scale < 1) {
            Bitmap.createScaledBitmap(
                bitmap,
                maxOf(1, (bitmap.width * scale).toInt()),
                maxOf(1, (bitmap.height * scale).toInt()),
                true
            )
        } else {
            bitmap
        }
        val output = ByteArrayOutputStream()
        var quality = 90
        // Quality steps through 90, 80, down to 10 and the loop stops after 10, so the returned
        // bytes can still exceed THUMB_MAX_BYTES and callers check the size.
        do {
            output.reset()
            thumb.compress(Bitmap.CompressFormat.JPEG, quality, output)
            quality -= 10
        } while (output.size() > THUMB_MAX_BYTES && quality > 0)
        // Only the scaled copy is recycled here; the source is recycled only when needRecycle is
        // set.
        if (thumb !== bitmap) {
            thumb.recycle()
        }
        if (needRecycle) {
            bitmap.recycle()
        }
        return output.toByteArray()
    }

    /**
     * 下载图片并生成缩略图数据,失败时返回空数组
     */
    fun loadThumbBytes(url: String): ByteArray {
        return downloadBitmap(url)?.let { bitmapToThumbData(it, true) } ?: ByteArray(0)
    }

    /**
     * 以类型加时间生成唯一的 transaction
     */
    fun buildTransaction(type: String): String {
        return type + System.currentTimeMillis()
    }
}
