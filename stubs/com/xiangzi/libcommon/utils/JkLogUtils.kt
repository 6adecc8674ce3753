/*
 * Stand-in for JkLogUtils of the maker's common library com.xiangzi.libcommon, which no registry
 * serves; written from this module's calls.
 */
package com.xiangzi.libcommon.utils

import android.util.Log

object JkLogUtils {

    @JvmStatic
    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }
}
