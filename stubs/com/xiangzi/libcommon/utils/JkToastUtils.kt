/*
 * Stand-in for JkToastUtils of the maker's common library com.xiangzi.libcommon, which no registry
 * serves; written from this module's calls.
 */
package com.xiangzi.libcommon.utils

import android.view.Gravity
import android.widget.Toast
import com.xiangzi.libcommon.AppGlobals

object JkToastUtils {

    /**
     * Shows a short toast in the middle of the screen; call it on the main thread.
     */
    @JvmStatic
    fun showCenterToast(text: String) {
        val toast = Toast.makeText(AppGlobals.getApplication(), text, Toast.LENGTH_SHORT)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }
}
