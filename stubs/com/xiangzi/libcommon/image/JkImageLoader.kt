/*
 * Stand-in for JkImageLoader of the maker's common library com.xiangzi.libcommon, which no
 * registry serves; written from this module's calls.
 */
package com.xiangzi.libcommon.image

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import java.net.URL
import java.util.concurrent.Executors

class JkImageLoader private constructor() {

    interface IImageLoaderCallback {
        fun onResourceReady(bitmap: Bitmap?)

        fun onLoadFailed(drawable: Drawable?)
    }

    private val executor = Executors.newCachedThreadPool()

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Downloads and decodes the image off the main thread, then calls back on the main thread;
     * a failed download or an undecodable image calls onLoadFailed.
     */
    fun loadImageToBitmap(url: String, callback: IImageLoaderCallback) {
        executor.execute {
            val bitmap = try {
                URL(url).openStream().use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                null
            }
            mainHandler.post {
                if (bitmap != null) {
                    callback.onResourceReady(bitmap)
                } else {
                    callback.onLoadFailed(null)
                }
            }
        }
    }

    companion object {
        private val loader by lazy { JkImageLoader() }

        @JvmStatic
        fun getInstance(): JkImageLoader = loader
    }
}
