package app.common.module.storage

import com.xiangzi.libcommon.AppGlobals
import java.io.File

/**
 * 应用私有存储中的文件目录
 */
object StoragePaths {

    /**
     * 分享图片的保存目录,位于应用自己的 files 目录下,由 FileProvider 的 share 路径共享
     */
    val path: File
        get() = File(AppGlobals.getApplication().filesDir, "share")
}
