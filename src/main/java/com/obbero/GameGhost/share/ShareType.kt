package com.obbero.GameGhost.share

/**
 * 分享类型枚举
 */
enum class ShareType {
    /** 默认分享 */
    DEFAULT,
    /** 图片分享 */
    IMAGE,
    /** 音乐分享 */
    MUSIC,
    /** 小程序分享 */
    MINI_PROGRAM
}
