/*
 * Handles uncaught coroutine failures from video sharing. It logs the exception message and shows
 * a centered toast with that message on the main thread.
 */
package app.share.system

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.xiangzi.libcommon.utils.JkToastUtils
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * The caller supplies the key; coroutines look handlers up by CoroutineExceptionHandler.Key.
 */
class ShareVideoExceptionHandler(key: CoroutineContext.Key<*>) :
    AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Log.e("TAG", "分享失败 ${exception.message}")
        // The toast is posted instead of shown directly, because the handler may run on any worker
        // thread.
        Handler(Looper.getMainLooper()).post(ShareVideoFailToastRunnable(exception))
    }

    private class ShareVideoFailToastRunnable(private val exception: Throwable) : Runnable {
        override fun run() {
            JkToastUtils.showCenterToast("分享失败! ${exception.message}")
        }
    }
}
