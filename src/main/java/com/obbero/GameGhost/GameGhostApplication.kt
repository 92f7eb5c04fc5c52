/*
 * Application subclass whose onCreate does nothing beyond calling the superclass implementation.
 */
package com.obbero.GameGhost

import android.app.Application

/**
 * Application类
 * 用于初始化应用级别的配置
 */
class GameGhostApplication : Application() {

    override fun onCreate() {
        super.onCreate()
    }
}
