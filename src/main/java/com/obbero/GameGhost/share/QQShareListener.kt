/*
 * Adapts the Tencent SDK's IUiListener events to a ShareCallback, mapping completion, error and
 * cancel to the matching callback methods and dropping warnings; with a null callback only errors
 * leave a trace, in the log.
 */
package com.obbero.GameGhost.share

import android.util.Log
import com.tencent.tauth.IUiListener
import com.tencent.tauth.UiError

/**
 * QQ分享回调监听器
 * 处理分享结果并通过统一的ShareCallback接口返回
 */
class QQShareListener(private val callback: ShareCallback?) : IUiListener {
    
    private val TAG = "QQShareListener"
    
    override fun onComplete(response: Any?) {
        // 分享成功
        callback?.onSuccess("分享成功")
    }
    
    override fun onError(e: UiError?) {
        val errorMessage = "QQ分享失败: ${e?.errorMessage ?: "未知错误"}"
        Log.e(TAG, errorMessage)
        // The numeric error code goes only into the exception text; a null UiError makes it read
        // "null" and the message fall back to the default.
        val exception = Exception("QQ分享失败 - 错误代码: ${e?.errorCode}")
        callback?.onError(exception, errorMessage)
    }
    
    override fun onCancel() {
        // 用户取消分享
        callback?.onCancel("用户取消分享")
    }
    
    override fun onWarning(code: Int) {
        // QQ分享警告回调，不处理
    }
}
