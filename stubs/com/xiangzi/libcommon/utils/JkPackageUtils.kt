/*
 * Stand-in for JkPackageUtils of the maker's common library com.xiangzi.libcommon, which no
 * registry serves; written from this module's calls.
 */
package com.xiangzi.libcommon.utils

import android.content.pm.PackageManager
import com.xiangzi.libcommon.AppGlobals

object JkPackageUtils {

    /**
     * Whether the package is installed, as the PackageManager reports it.
     */
    @JvmStatic
    fun checkApkExits(packageName: String): Boolean {
        return try {
            AppGlobals.getApplication().packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
