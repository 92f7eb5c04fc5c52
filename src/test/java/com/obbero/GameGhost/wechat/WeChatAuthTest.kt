/*
 * Tests the wechatAuth bridge action from request to result. Each request is checked, then sent to
 * WeChat as a SendAuth request. WeChat's SendAuth response is fed back through the entry activity
 * and becomes the answer to the waiting request. Errors are checked before WeChat is installed,
 * and every call that must reach WeChat is made after installWeChat.
 */
package com.obbero.GameGhost.wechat

import com.obbero.GameGhost.MainActivityHarness
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class WeChatAuthTest : MainActivityHarness() {

    @Test
    fun wechatAuthSendsTheRequestWithTheDefaultScopeAndAnswersItsErrors() {
        // An empty scope is rejected before the installation check, so this answer comes even
        // though WeChat is not installed yet.
        assertEquals("授权范围不能为空", send("wechatAuth", """{"scope":""}""").single().getString("error"))
        assertEquals("微信未安装，请先安装微信", send("wechatAuth").single().getString("error"))

        installWeChat()
        // The launch answer reports success but carries its message in the error field; with no
        // scope given, the request sent falls back to snsapi_base.
        val launched = send("wechatAuth", """{"state":"s1"}""").single()
        assertTrue(launched.getBoolean("success"))
        assertEquals("已成功调起微信授权页面", launched.getString("error"))
        // Rebuilds the SendAuth request from the extras of the next started activity, which is the
        // intent handed to WeChat.
        val request = SendAuth.Req().apply { fromBundle(shadowOf(activity.application).nextStartedActivity.extras) }
        assertEquals("snsapi_base", request.scope)
        assertEquals("s1", request.state)
    }

    @Test
    fun wechatAuthResultIsAnsweredAndPushedToThePage() {
        installWeChat()
        send("wechatAuth", """{"scope":"snsapi_userinfo","state":"s1"}""", requestId = 6)
        assertTrue(wechatAnswers(SendAuth.Resp().apply { errCode = 0; code = "c1"; state = "s1" }).isFinishing)
        // A successful code gives two responses in order: the answer to request 6, then a push
        // with requestId 0 that names the action and carries both code and state.
        val (answer, push) = responses()
        assertEquals(6, answer.getInt("requestId"))
        assertTrue(answer.getBoolean("success"))
        assertEquals("c1", answer.getJSONObject("data").getString("code"))
        assertEquals(0, push.getInt("requestId"))
        assertEquals("wechatAuth", push.getString("action"))
        assertEquals("c1", push.getJSONObject("data").getString("code"))
        assertEquals("s1", push.getJSONObject("data").getString("state"))
    }

    @Test
    fun wechatAuthDenialCancelAndOtherCodesAreMappedAndNotPushed() {
        installWeChat()
        // -4 and -2 map to fixed messages, and any other code gets a message with the code
        // appended, as -1 shows. Each gives a single answer with no push and echoes errCode in its
        // data.
        mapOf(-4 to "授权被拒绝", -2 to "用户取消授权", -1 to "授权失败，错误码: -1").forEach { (code, message) ->
            send("wechatAuth")
            wechatAnswers(SendAuth.Resp().apply { errCode = code; this.code = "c"; state = "s" })
            val answer = responses().single()
            assertFalse(answer.getBoolean("success"))
            assertEquals(message, answer.getString("error"))
            assertEquals(code, answer.getJSONObject("data").getInt("errCode"))
        }
    }
}
