/*
 * Stand-in for the QQ SDK (com.tencent.tauth), which no registry serves: only the members that the
 * app calls. It does the phone's part of a QQ share: with QQ (com.tencent.mobileqq) absent the
 * listener gets onError; otherwise QQ's share screen is started for a result with the share params,
 * and the listener is kept until that result comes back through onActivityResultData.
 */
package com.tencent.tauth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle

interface IUiListener {
    fun onComplete(response: Any?)
    fun onError(e: UiError?)
    fun onCancel()
    fun onWarning(code: Int)
}

class UiError(val errorCode: Int, val errorMessage: String?)

class Tencent private constructor(val appId: String) {

    /**
     * Starts QQ's share screen for a result; the result is answered by onActivityResultData.
     */
    fun shareToQQ(activity: Activity, params: Bundle, listener: IUiListener) {
        if (!isPermissionGranted) {
            listener.onError(UiError(ERROR_NO_PERMISSION, "privacy permission not granted"))
            return
        }
        try {
            activity.packageManager.getPackageInfo(QQ_PACKAGE, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            listener.onError(UiError(ERROR_QQ_NOT_INSTALLED, "QQ is not installed"))
            return
        }
        pendingShareListener = listener
        val intent = Intent(Intent.ACTION_SEND).setPackage(QQ_PACKAGE)
            .putExtras(params)
            .putExtra("appId", appId)
        activity.startActivityForResult(intent, REQUEST_QQ_SHARE)
    }

    companion object {
        const val REQUEST_QQ_SHARE = 10103
        const val ERROR_QQ_NOT_INSTALLED = -6
        const val ERROR_NO_PERMISSION = -7
        private const val QQ_PACKAGE = "com.tencent.mobileqq"

        @Volatile
        private var isPermissionGranted = false

        @Volatile
        private var pendingShareListener: IUiListener? = null

        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun createInstance(appId: String, context: Context): Tencent = Tencent(appId)

        @JvmStatic
        fun setIsPermissionGranted(granted: Boolean) {
            isPermissionGranted = granted
        }

        /**
         * Hands the result of a QQ request to the given listener, or to the one kept by shareToQQ
         * when none is given. Returns false for results that are not QQ's.
         */
        @JvmStatic
        fun onActivityResultData(requestCode: Int, resultCode: Int, data: Intent?, listener: IUiListener?): Boolean {
            if (requestCode != REQUEST_QQ_SHARE) return false
            val target = listener ?: pendingShareListener ?: return false
            pendingShareListener = null
            if (resultCode == Activity.RESULT_OK) {
                target.onComplete(data?.extras)
            } else {
                target.onCancel()
            }
            return true
        }
    }
}
