/*
 * Keeps the single IWXAPI in a companion field that onCreate fills, so every sender reaches it
 * through getWxApi once the application has started.
 */
package com.aea.jhtt.base

import android.app.Application
import android.content.pm.PackageManager
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 应用入口:创建微信开放 SDK 的 IWXAPI 并注册 app id(清单中的 meta-data WX_APP_ID)
 */
class MyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        val appId = packageManager
            .getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            .metaData.getString("WX_APP_ID")
        wxApi = WXAPIFactory.createWXAPI(this, appId, false)
        wxApi.registerApp(appId)
    }

    companion object {
        /**
         * Being lateinit, reading it before onCreate throws UninitializedPropertyAccessException.
         */
        private lateinit var wxApi: IWXAPI

        @JvmStatic
        fun getWxApi(): IWXAPI = wxApi
    }
}
