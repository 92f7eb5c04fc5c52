package com.obbero.GameGhost.share

/**
 * 分享回调接口
 * 利用默认参数，简化调用
 */
interface ShareCallback {
    /**
     * 分享成功回调
     * @param message 成功消息，默认"分享成功"
     */
    fun onSuccess(message: String = "分享成功")
    
    /**
     * 分享失败回调
     * @param error 异常信息
     * @param message 错误消息，默认"分享失败"
     */
    fun onError(error: Throwable, message: String = "分享失败")
    
    /**
     * 取消分享回调
     * @param message 取消消息，默认"分享取消"
     */
    fun onCancel(message: String = "分享取消")
}
