/*
 * Shares text and images to fixed share activities of one hard-coded app package, falling back to
 * the system chooser when that fails. An image URL is first decoded by JkImageLoader, and the
 * share then continues in a callback. A caller-supplied Bitmap goes straight to that step. Either
 * way a GlobalScope coroutine writes the bitmap to one JPEG through saveBitmapFile on the IO
 * dispatcher, then on the main dispatcher builds a content URI (API 24+) or a file URI and starts
 * an explicit ACTION_SEND intent. Each launch carries its own CoroutineExceptionHandler that logs
 * the failure and posts a toast to the main looper.
 */
package app.share.system

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.FileProvider
import app.common.module.share.ShareProvider
import app.common.module.storage.StoragePaths
import com.xiangzi.libcommon.AppGlobals
import com.xiangzi.libcommon.image.JkImageLoader
import com.xiangzi.libcommon.utils.JkLogUtils
import com.xiangzi.libcommon.utils.JkPackageUtils
import com.xiangzi.libcommon.utils.JkToastUtils
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Singleton implementing ShareProvider; apart from the package name checked by shareText it keeps
 * no state between calls, but every image share reuses the same file on disk.
 */
object ShareSystemUtils : ShareProvider {

    //包名
    var wechatPackage: String = "com.tencent.mm"

    /**
     * 分享文本
     */
    override fun shareText(activity: Activity, shareContent: String) {
        // Covers both branches, so a failed startActivity (for example no matching activity) is
        // only printed and the caller gets no error or toast.
        try {
            // The explicit target is used only when checkApkExits reports the package in
            // wechatPackage as installed; because that field is a var, reassigning it changes
            // which branch runs.
            if (JkPackageUtils.checkApkExits(wechatPackage)) {

                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "text/plain"
                //进入微信分享列表
                val comp = ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI")
                // Setting a component makes the intent explicit, so the system opens that one
                // activity directly instead of offering a chooser.
                intent.component = comp
                intent.action = Intent.ACTION_SEND
                intent.putExtra(Intent.EXTRA_TEXT, shareContent)
                activity.startActivity(intent)
            } else {
                // 系统弹出分享对话框
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "text/plain"
                intent.putExtra(Intent.EXTRA_TEXT, shareContent)
                // NEW_TASK lets the chooser start as its own task.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                // createChooser wraps the send intent so the user picks any app that accepts
                // text/plain; the second argument is the chooser title.
                activity.startActivity(Intent.createChooser(intent, "分享"))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 分享图片
     */
    override fun shareImage(activity: Activity, shareImageUrl: String) {
        // Loading is asynchronous and this returns at once; the share itself happens later in
        // ChatImageLoadCallback.onResourceReady, and a failed load ends in the empty onLoadFailed
        // with no message.
        JkImageLoader.getInstance()
            .loadImageToBitmap(shareImageUrl, ChatImageLoadCallback(activity))
    }

    /**
     * 分享图片朋友圈
     */
    fun shareImagePyq(activity: Activity, shareImageUrl: String) {
        // Same flow as shareImage, but the callback targets the timeline share activity instead of
        // the image share activity.
        JkImageLoader.getInstance()
            .loadImageToBitmap(shareImageUrl, PyqImageLoadCallback(activity))
    }

    /**
     * 图片加载回调
     */
    class ChatImageLoadCallback(private val activity: Activity) : JkImageLoader.IImageLoaderCallback {
        /**
         * Runs when the image is decoded; writes it to disk off the main thread, then builds the
         * intent on the main thread, because startActivity and FileProvider lookups are done
         * there.
         */
        override fun onResourceReady(bitmap: Bitmap?) {

            val shareExceptionHandler = ChatImageExceptionHandler()
            // GlobalScope ties the coroutine to no lifecycle, so it keeps running and holds the
            // activity even if the activity finishes first; exceptions thrown inside reach
            // ChatImageExceptionHandler.
            GlobalScope.launch(shareExceptionHandler) {
                //在UI 线程运行
                withContext(Dispatchers.Main) {
                    //切换到子线程
                    val file: File? = withContext(Dispatchers.IO) {
                        // A null bitmap makes this !! throw a NullPointerException, which the
                        // exception handler turns into a failure toast.
                        saveBitmapFile(bitmap!!)
                    }
                    Log.i("TAG", "data = ${file?.path}")
                    // saveBitmapFile gives null when it fails to write the image, in which case
                    // nothing is shared and no toast appears.
                    if (file != null) {
                        val uri =
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                FileProvider.getUriForFile(
                                    /* 上下文 */ AppGlobals.getApplication(),
                                    "com.aea.jhtt.ykkd_file_provider",
                                    /* 共享文件 */ file
                                )
                            } else {
                                Uri.fromFile(file)
                            }
                        Log.d(
                            "AA",
                            "协程测试 开始执行，线程：" + Thread.currentThread().getName()
                        )
                        // If the explicit activity cannot be started (for example
                        // ActivityNotFoundException when the package is absent), the catch below
                        // offers the same URI through the system chooser.
                        try {
                            val shareIntent = Intent()
                            shareIntent.type = "image/*"
                            //进入微信分享列表
                            val comp =
                                ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI")
                            shareIntent.component = comp
                            shareIntent.action = Intent.ACTION_SEND
                            shareIntent.putExtra(Intent.EXTRA_STREAM, uri)

                            activity.startActivity(shareIntent)
                        } catch (e: Exception) {
                            // Exceptions thrown while starting the chooser are not caught here and
                            // go to the coroutine's exception handler.
                            val intent = Intent(Intent.ACTION_SEND)
                            intent.type = "image/*"
                            intent.putExtra(Intent.EXTRA_STREAM, uri)
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            activity.startActivity(Intent.createChooser(intent, "分享"))
                        }
                    }
                }
            }
        }

        /**
         * Empty, so a failed image load produces no share and no feedback.
         */
        override fun onLoadFailed(drawable: Drawable?) {

        }

        /**
         * 异常处理
         */
        private class ChatImageExceptionHandler :
            AbstractCoroutineContextElement(key = CoroutineExceptionHandler),
            CoroutineExceptionHandler {
            /**
             * May be called on whichever dispatcher the failure happened on, so the toast is
             * posted to the main looper rather than shown directly.
             */
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                Log.e("TAG", "分享失败 " + exception.message)
                //切换到主线程
                val handler = Handler(Looper.getMainLooper())
                handler.post(ToastErrorRunnable(exception))
            }

            /**
             * Carries the exception into the posted Runnable so its message can be shown in the
             * toast on the main thread.
             */
            class ToastErrorRunnable(private val exception: Throwable) :
                Runnable {
                override fun run() {
                    JkToastUtils.showCenterToast("分享失败! " + exception.message)
                }
            }
        }
    }

    /**
     * 图片加载回调
     */
    class PyqImageLoadCallback(private val activity: Activity) : JkImageLoader.IImageLoaderCallback {
        /**
         * Same sequence as ChatImageLoadCallback.onResourceReady, differing only in the target
         * activity, the intent flags and its own handler class.
         */
        override fun onResourceReady(bitmap: Bitmap?) {

            //异常处理
            val shareExceptionHandler = PyqImageExceptionHandler()
            GlobalScope.launch(shareExceptionHandler) {
                //在UI 线程运行
                withContext(Dispatchers.Main) {
                    //切换到子线程
                    val file: File? = withContext(Dispatchers.IO) {
                        // As in the chat callback, a null bitmap throws here and ends as a failure
                        // toast.
                        saveBitmapFile(bitmap!!)
                    }
                    Log.i("TAG", "data = ${file?.path}")
                    if (file != null) {
                        val uri =
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                FileProvider.getUriForFile(
                                    /* 上下文 */ AppGlobals.getApplication(),
                                    "com.aea.jhtt.ykkd_file_provider",
                                    /* 共享文件 */ file
                                )
                            } else {
                                Uri.fromFile(file)
                            }
                        Log.d(
                            "AA",
                            "协程测试 开始执行，线程：" + Thread.currentThread().getName()
                        )
                        try {
                            val shareIntent = Intent()
                            val comp = ComponentName(
                                "com.tencent.mm",
                                "com.tencent.mm.ui.tools.ShareToTimeLineUI"
                            )
                            shareIntent.component = comp
                            shareIntent.setAction(Intent.ACTION_SEND)
                            shareIntent.setType("image/*")
                            // `or` combines the two flag bits: NEW_TASK starts the target in its
                            // own task, and GRANT_READ_URI_PERMISSION lets it read the content URI
                            // passed in EXTRA_STREAM.
                            shareIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
                            shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
                            activity.startActivity(shareIntent)
                        } catch (e: Exception) {
                            val intent = Intent(Intent.ACTION_SEND)
                            intent.type = "image/*"
                            intent.putExtra(Intent.EXTRA_STREAM, uri)
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            activity.startActivity(Intent.createChooser(intent, "分享"))
                        }
                    }
                }
            }
        }

        /**
         * Empty; a failed load ends the timeline share silently.
         */
        override fun onLoadFailed(drawable: Drawable?) {

        }

        /**
         * 异常处理
         */
        private class PyqImageExceptionHandler :
            AbstractCoroutineContextElement(key = CoroutineExceptionHandler),
            CoroutineExceptionHandler {
            /**
             * Logs, then posts the toast to the main looper for the same reason as the chat
             * handler.
             */
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                Log.e("TAG", "分享失败 " + exception.message)
                //切换到主线程
                val handler = Handler(Looper.getMainLooper())
                handler.post(ToastErrorRunnable(exception))
            }

            class ToastErrorRunnable(private val exception: Throwable) :
                Runnable {
                override fun run() {
                    JkToastUtils.showCenterToast("分享失败! " + exception.message)
                }
            }
        }
    }

    /**
     * Shares a Bitmap already in memory, so no image loader step is needed; a null bitmap makes
     * the call do nothing.
     */
    override fun shareBitmap(activity: Activity, bitmap: Bitmap?) {

        // launch returns at once, so this catch only sees failures while starting the coroutine;
        // errors inside it go to ShareExceptionHandler.
        try {
            if (bitmap != null) {
                //异常处理
                val shareExceptionHandler = ShareExceptionHandler()
                GlobalScope.launch(shareExceptionHandler) {
                    //在UI 线程运行
                    withContext(Dispatchers.Main) {
                        //切换到子线程
                        val file: File? = withContext(Dispatchers.IO){
                             // No !! is needed: the null check above smart-casts the val
                             // parameter, so it stays non-null inside the lambda.
                             saveBitmapFile(bitmap)
                        }

                        Log.i("TAG", "data = ${file?.path}")
                        if (file != null) {
                            val uri =
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    FileProvider.getUriForFile(
                                        /* 上下文 */ AppGlobals.getApplication(),
                                        "com.aea.jhtt.ykkd_file_provider",
                                        /* 共享文件 */ file
                                    )
                                } else {
                                    Uri.fromFile(file)
                                }

                            Log.d(
                                "AA",
                                "协程测试 开始执行，线程：" + Thread.currentThread().getName()
                            )
                            try {
                                JkLogUtils.i("TAG", "uri = $uri")
                                val shareIntent = Intent()
                                shareIntent.type = "image/*"
                                //进入微信分享列表
                                val comp = ComponentName(
                                    "com.tencent.mm",
                                    "com.tencent.mm.ui.tools.ShareImgUI"
                                )
                                shareIntent.component = comp
                                shareIntent.action = Intent.ACTION_SEND
                                shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
                                activity.startActivity(shareIntent)
                            } catch (e: Exception) {
                                // Logs why the explicit target failed, then falls back to the
                                // system chooser with the same image.
                                JkLogUtils.i("TAG", "error : " + e.message)
                                val intent = Intent(Intent.ACTION_SEND)
                                intent.type = "image/*"
                                intent.putExtra(Intent.EXTRA_STREAM, uri)
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                activity.startActivity(Intent.createChooser(intent, "分享"))
                            }
                        }

                    }
                }
            }
        } catch (e: Exception) {
            // Shown directly on the calling thread, which must be one that can show a toast.
            JkToastUtils.showCenterToast("分享失败!" + e.message)
        }
    }

    /**
     * Same as shareBitmap, but the explicit intent targets the timeline share activity and
     * failures inside the coroutine go to PyqBitmapExceptionHandler.
     */
    fun shareBitmapPyq(activity: Activity, bitmap: Bitmap?) {

        try {
            if (bitmap != null) {
                //异常处理
                val shareExceptionHandler = PyqBitmapExceptionHandler()
                GlobalScope.launch(shareExceptionHandler) {
                    //在UI 线程运行
                    withContext(Dispatchers.Main) {
                        //切换到子线程
                        val file: File? = withContext(Dispatchers.IO){
                            // bitmap is smart-cast to non-null by the check above, as in
                            // shareBitmap.
                            saveBitmapFile(bitmap)
                        }

                        Log.i("TAG", "data = ${file?.path}")
                        if (file != null) {
                            val uri =
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    FileProvider.getUriForFile(
                                        /* 上下文 */ AppGlobals.getApplication(),
                                        "com.aea.jhtt.ykkd_file_provider",
                                        /* 共享文件 */ file
                                    )
                                } else {
                                    Uri.fromFile(file)
                                }

                            Log.d(
                                "AA",
                                "协程测试 开始执行，线程：" + Thread.currentThread().getName()
                            )
                            try {
                                JkLogUtils.i("TAG", "uri = $uri")
                                val shareIntent = Intent()
                                val componentName = ComponentName(
                                    "com.tencent.mm",
                                    "com.tencent.mm.ui.tools.ShareToTimeLineUI"
                                )
                                shareIntent.component = componentName
                                shareIntent.setAction(Intent.ACTION_SEND)
                                shareIntent.setType("image/*")
                                // Grants the receiving activity read access to the content URI and
                                // starts it in a new task.
                                shareIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
                                shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
                                activity.startActivity(shareIntent)
                            } catch (e: Exception) {
                                JkLogUtils.i("TAG", "error : " + e.message)
                                val intent = Intent(Intent.ACTION_SEND)
                                intent.type = "image/*"
                                intent.putExtra(Intent.EXTRA_STREAM, uri)
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                activity.startActivity(Intent.createChooser(intent, "分享"))
                            }
                        }

                    }
                }
            }
        } catch (e: Exception) {
            // Catches only failures while launching; errors inside the coroutine are handled by
            // PyqBitmapExceptionHandler.
            JkToastUtils.showCenterToast("分享失败!" + e.message)
        }
    }


    /**
     * 保存bitmap到本地图片文件
     */
    fun saveBitmapFile(bitmap: Bitmap): File? {
        // Null is returned when the image cannot be written, so no empty, partial or stale file
        // is shared.
        var file: File? = null
        try {

            // The target directory comes from StoragePaths.path; it is logged so the write
            // location can be checked.
            val filePath: String = StoragePaths.path.toString()
            Log.i("TAG", "filePath = $filePath")
            val fileTemp = File(filePath)
            // Creates missing parent directories so the FileOutputStream below can open the file.
            if (!fileTemp.exists()) {
                fileTemp.mkdirs()
            }

            // Every call writes the same name, so each share overwrites the previous image, and
            // two shares running at once write to one file.
            file = File(fileTemp, "shareImg.jpg")
            val bos = BufferedOutputStream(FileOutputStream(file))
            // use closes the stream even when compress or flush throws.
            bos.use {
                // Quality 100 is the top of the 0–100 JPEG range; JPEG has no alpha channel, so
                // transparency in the bitmap is lost. compress reports a failed write by
                // returning false.
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos)) file = null
                // Pushes buffered bytes to the file before it is closed, so the receiving app
                // reads a complete image.
                bos.flush()
            }
        } catch (e: Exception) {
            file = null
        }
        return file
    }

    /**
     * 异常处理
     */
    private class ShareExceptionHandler :
        AbstractCoroutineContextElement(key = CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        /**
         * Handler for shareBitmap's coroutine; logs the message and posts a toast to the main
         * looper, since it may be called off the main thread.
         */
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Log.e("TAG", "分享失败 " + exception.message)
            //切换到主线程
            val handler = Handler(Looper.getMainLooper())
            handler.post(ToastErrorRunnable(exception))
        }

        /**
         * Holds the exception so the posted Runnable can put its message in the toast.
         */
        class ToastErrorRunnable(private val exception: Throwable) :
            Runnable {
            override fun run() {
                JkToastUtils.showCenterToast("分享失败! " + exception.message)
            }
        }
    }

    /**
     * 异常处理
     */
    private class PyqBitmapExceptionHandler :
        AbstractCoroutineContextElement(key = CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        /**
         * Handler for shareBitmapPyq's coroutine; it logs and toasts in the same way as
         * ShareExceptionHandler.
         */
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Log.e("TAG", "分享失败 " + exception.message)
            //切换到主线程
            val handler = Handler(Looper.getMainLooper())
            handler.post(ToastErrorRunnable(exception))
        }

        /**
         * Runs on the main looper and shows the failure message from the stored exception.
         */
        class ToastErrorRunnable(private val exception: Throwable) :
            Runnable {
            override fun run() {
                JkToastUtils.showCenterToast("分享失败! " + exception.message)
            }
        }
    }
}
