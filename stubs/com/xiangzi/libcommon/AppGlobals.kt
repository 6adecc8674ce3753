/*
 * Stand-in for AppGlobals of the maker's common library com.xiangzi.libcommon, which no registry
 * serves; written from this module's calls.
 */
package com.xiangzi.libcommon

import android.annotation.SuppressLint
import android.app.Application

object AppGlobals {

    /**
     * The running Application, as the framework's ActivityThread holds it.
     */
    @SuppressLint("PrivateApi")
    @JvmStatic
    fun getApplication(): Application {
        return Class.forName("android.app.ActivityThread")
            .getMethod("currentApplication")
            .invoke(null) as Application
    }
}
