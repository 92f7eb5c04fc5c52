package com.obbero.GameGhost.share

/**
 * 微信分享数据模型
 * 
 * @param shareType 分享类型：text、webpage
 * @param title 标题
 * @param description 描述/摘要
 * @param content 文本内容（仅text类型）
 * @param url 链接（仅webpage类型）
 * @param imageUrl 缩略图URL（可选）
 * @param scene 分享场景：SHARE_TO_SESSION(0)、SHARE_TO_TIMELINE(1)、SHARE_TO_FAVORITE(2)
 */
data class WeChatShareData(
    val shareType: String = "webpage",
    val title: String = "",
    val description: String = "",
    val content: String = "",
    val url: String = "",
    val imageUrl: String = "",
    val scene: Int = WeChatShareHelper.SHARE_TO_SESSION
)
