/*
 * Logs a failed share and shows its message as a centered toast on the main thread, serving as a
 * coroutine exception handler.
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
 * 分享异常处理:记录日志并在主线程提示
 */
class ShareErrorHandler(key: CoroutineContext.Key<*>) : AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Log.e("TAG", "分享失败 ${exception.message}")
        // The toast is posted to the main looper because the failing coroutine may have run on a
        // worker thread; a null message prints as null.
        Handler(Looper.getMainLooper()).post {
            JkToastUtils.showCenterToast("分享失败! ${exception.message}")
        }
    }

}
