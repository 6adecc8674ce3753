/*
 * Declares share calls that take the calling activity and either text, an image URL or a nullable
 * bitmap.
 */
package app.common.module.share

import android.app.Activity
import android.graphics.Bitmap

/**
 * 分享能力:文本、网络图片与内存中的 Bitmap
 */
interface ShareProvider {

    fun shareText(activity: Activity, shareContent: String)

    fun shareImage(activity: Activity, shareImageUrl: String)

    fun shareBitmap(activity: Activity, bitmap: Bitmap?)
}
