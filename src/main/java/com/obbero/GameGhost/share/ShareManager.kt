/*
 * Keeps one lazily created instance per process wrapping a QQSharePlatform. initialize() must run
 * before shareToQQ(); until then requests are rejected through the callback's onError and a log
 * entry.
 */
package com.obbero.GameGhost.share

import android.content.Context
import android.util.Log

/**
 * 分享管理器
 * 统一管理所有平台的分享功能
 */
class ShareManager private constructor() {

    private val TAG = "ShareManager"
    
    // QQ分享平台实例
    private val qqPlatform = QQSharePlatform()
    
    // 初始化状态
    private var isInitialized = false

    companion object {
        @Volatile
        private var INSTANCE: ShareManager? = null

        fun getInstance(): ShareManager {
            // Double-checked locking: the volatile read skips the lock once an instance exists,
            // and the second check inside synchronized stops two threads from each creating one.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: ShareManager().also { INSTANCE = it }
            }
        }
    }

    /**
     * 初始化分享管理器
     * 
     * @param context 应用上下文
     * @param qqAppId QQ应用ID
     */
    fun initialize(context: Context, qqAppId: String) {
        // Later calls are ignored, so the first context and QQ app ID passed in stay in effect.
        if (isInitialized) {
            return
        }
        
        qqPlatform.initialize(context, qqAppId)
        isInitialized = true
        
    }

    /**
     * 分享到QQ
     * 
     * @param context 分享上下文
     * @param shareData 分享数据
     * @param callback 分享结果回调
     */
    fun shareToQQ(context: Context, shareData: ShareData, callback: ShareCallback? = null) {
        if (!isInitialized) {
            val error = IllegalStateException("分享管理器未初始化")
            callback?.onError(error, "分享管理器未初始化，请先调用initialize()")
            Log.e(TAG, "分享管理器未初始化")
            return
        }

        qqPlatform.share(context, shareData, callback)
    }

}
