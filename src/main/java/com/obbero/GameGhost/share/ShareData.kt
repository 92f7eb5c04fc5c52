package com.obbero.GameGhost.share

/**
 * 分享数据类
 * 使用默认参数，减少重载
 * @property title 标题
 * @property summary 摘要
 * @property targetUrl 目标链接
 * @property imageUrl 图片URL
 * @property appName 应用名称，默认"GameGhost"
 * @property shareType 分享类型，默认DEFAULT
 * @property imageLocalUrl 本地图片路径（用于IMAGE类型）
 * @property audioUrl 音频URL（用于MUSIC类型）
 * @property miniProgramAppId 小程序App ID（用于MINI_PROGRAM类型）
 * @property miniProgramPath 小程序跳转路径（用于MINI_PROGRAM类型）
 * @property miniProgramType 小程序类型（用于MINI_PROGRAM类型），默认"3"
 * @property arkInfo ARK信息（用于DEFAULT类型的ARK分享）
 */
data class ShareData(
    val title: String = "",
    val summary: String = "",
    val targetUrl: String = "",
    val imageUrl: String = "",
    val appName: String = "GameGhost",
    val shareType: ShareType = ShareType.DEFAULT,
    val imageLocalUrl: String = "",
    val audioUrl: String = "",
    val miniProgramAppId: String = "",
    val miniProgramPath: String = "",
    val miniProgramType: String = "3",
    val arkInfo: String = ""
)
