/*
 * Suspends while it switches to the main dispatcher, runs ShareUrlWxPyqSendCoroutine there, then
 * returns to the caller's context.
 */
package app.share.system

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 在主线程分享网页到朋友圈
suspend fun ShareUrlToWxPyqCoroutine(
    shareImageUrl: String,
    shareUrl: String,
    shareTitle: String,
    shareContent: String
) {
    withContext(Dispatchers.Main) {
        ShareUrlWxPyqSendCoroutine(shareImageUrl, shareUrl, shareTitle, shareContent)
    }
}
