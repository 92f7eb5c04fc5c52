/*
 * Wraps the Tencent QQ SDK for sharing. initialize must run first to create the Tencent instance,
 * and share then checks that instance and the Activity, builds a Bundle from ShareData according
 * to its shareType, and hands it to shareToQQ with a QQShareListener around the caller's callback.
 * Every failure before or during launch is logged and reported through callback.onError rather
 * than thrown, and later results arrive through the listener.
 */
package com.obbero.GameGhost.share

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log
import com.tencent.tauth.Tencent

/**
 * QQ分享平台实现
 * 基于腾讯QQ SDK实现，支持多种分享类型
 */
class QQSharePlatform {
    
    /**
     * Tencent实例或null，外部只读
     */
    var tencent: Tencent? = null
        /**
         * Stays null if initialize was never called or createInstance threw, and share then
         * reports an error instead of sharing.
         */
        private set
    private val TAG = "AutoShare"
    
    /**
     * 初始化QQ SDK
     * @param context 应用上下文
     * @param appId QQ应用ID
     */
    fun initialize(context: Context, appId: String) {
        // Any exception here is swallowed, so instance creation is still attempted.
        try {
            // 设置权限，失败时忽略
            Tencent.setIsPermissionGranted(true)
        } catch (e: Exception) {
        }
        // The application context is passed rather than the given one, so an Activity handed to
        // initialize is not the context given to the SDK.
        try {
            // 创建Tencent实例
            tencent = Tencent.createInstance(appId, context.applicationContext)
            
        } catch (e: Exception) {
            Log.e(TAG, "Tencent实例创建失败: ${e.message}", e)
        }
    }
    
    /**
     * 执行QQ分享
     * @param context Context对象，必须是Activity类型
     * @param shareData 分享数据
     * @param callback 分享回调
     */
    fun share(context: Context, shareData: ShareData, callback: ShareCallback?) {
        // Copied into a local so the null check smart-casts for the rest of the method.
        val tencentInstance = tencent
        if (tencentInstance == null) {
            val error = IllegalStateException("QQ分享平台未初始化")
            callback?.onError(error, "QQ分享平台未初始化")
            Log.e(TAG, "QQ分享平台未初始化")
            return
        }
        
        // 使用as?安全转换
        val activity = context as? Activity
        // shareToQQ takes an Activity, so any other context ends with onError and no share
        // attempt.
        if (activity == null) {
            val error = IllegalArgumentException("Context必须是Activity类型")
            callback?.onError(error, "分享上下文错误")
            Log.e(TAG, "Context不是Activity类型")
            return
        }
        
        // 根据分享类型构建参数
        val params = createShareParams(shareData)
        
        // 创建QQ分享监听器
        val qqListener = QQShareListener(callback)
        
        // 执行分享操作
        try {
            // Only exceptions thrown synchronously by this call are caught below.
            tencentInstance.shareToQQ(activity, params, qqListener)
        } catch (e: Exception) {
            Log.e(TAG, "shareToQQ调用失败", e)
            callback?.onError(e, "分享启动失败: ${e.message}")
        }
    }
    
    /**
     * 创建分享参数
     * @param shareData 分享数据
     * @return 分享参数Bundle
     */
    private fun createShareParams(shareData: ShareData): Bundle {
        // Exhaustive over ShareType, so a new enum value forces a new branch. Each branch sets its
        // own req_type and keys, and empty strings from ShareData defaults are still put.
        return when (shareData.shareType) {
            ShareType.DEFAULT -> {
                // 默认分享类型 - 图文分享
                Bundle().apply {
                    putInt("req_type", 1)
                    putString("title", shareData.title)
                    putString("summary", shareData.summary)
                    putString("targetUrl", shareData.targetUrl)
                    putString("imageUrl", shareData.imageUrl)
                    putString("appName", shareData.appName)
                    // The ark key is added only when non-empty. For example, ShareData(title =
                    // "A") gives title "A", empty summary and URLs, appName "GameGhost" and no ark
                    // key.
                    if (shareData.arkInfo.isNotEmpty()) {
                        putString("share_to_qq_ark_info", shareData.arkInfo)
                    }
                }
            }
            ShareType.IMAGE -> {
                // 图片分享类型
                Bundle().apply {
                    putInt("req_type", 5)
                    putString("imageLocalUrl", shareData.imageLocalUrl)
                    putString("appName", shareData.appName)
                    // IMAGE sends only the local path, app name and cflag, and leaves title,
                    // summary and URLs out.
                    putInt("cflag", 1)
                }
            }
            ShareType.MUSIC -> {
                // 音乐分享类型
                Bundle().apply {
                    putInt("req_type", 2)
                    putString("title", shareData.title)
                    putString("summary", shareData.summary)
                    putString("targetUrl", shareData.targetUrl)
                    putString("imageUrl", shareData.imageUrl)
                    putString("audio_url", shareData.audioUrl)
                    putString("appName", shareData.appName)
                    putInt("cflag", 1)
                }
            }
            ShareType.MINI_PROGRAM -> {
                // 小程序分享类型
                Bundle().apply {
                    // MINI_PROGRAM sets neither appName nor cflag, and miniProgramType is "3"
                    // unless the caller sets it.
                    putInt("req_type", 7)
                    putString("title", shareData.title)
                    putString("summary", shareData.summary)
                    putString("targetUrl", shareData.targetUrl)
                    putString("imageUrl", shareData.imageUrl)
                    putString("mini_program_appid", shareData.miniProgramAppId)
                    putString("mini_program_path", shareData.miniProgramPath)
                    putString("mini_program_type", shareData.miniProgramType)
                }
            }
        }
    }
}
