/*
 * Checks sharing to QQ and WeChat from the page's Share interface, through ShareManager, and
 * through the wechat package's share helper. QQ is faked as an installed package, and its share
 * screen is read from the activity started for result. WeChat messages are read back from the
 * started activity's extras into SendMessageToWX.Req. RecordingCallback turns callback outcomes
 * into strings so their order can be asserted.
 */
package com.obbero.GameGhost.share

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.os.Bundle
import com.obbero.GameGhost.MainActivityHarness
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import com.obbero.GameGhost.wechat.WeChatShareHelper as WeChatShareTool

class ShareJobsTest : MainActivityHarness() {

    private val share get() = jsInterface("Share") as ShareInterface

    /**
     * A package entry with only a name is enough for QQ to count as installed here.
     */
    private fun installQQ() = shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mobileqq" })

    private fun qqShareScreen(): Intent = shadowOf(activity).nextStartedActivityForResult.intent

    /**
     * Null when nothing was started, which is how the tests see that nothing went to WeChat.
     */
    private fun sentToWeChat(): SendMessageToWX.Req? =
        shadowOf(activity.application).nextStartedActivity?.let { SendMessageToWX.Req().apply { fromBundle(it.extras) } }

    private class RecordingCallback : ShareCallback {
        val events = mutableListOf<String>()
        override fun onSuccess(message: String) { events.add("success: $message") }
        override fun onError(error: Throwable, message: String) { events.add("error: $message") }
        override fun onCancel(message: String) { events.add("cancel: $message") }
    }

    @Test
    fun shareToQQHandsQQTheParamsOfEachShareType() {
        installQQ()
        share.shareToQQ("""{"arkInfo":"ark"}""")
        val default = qqShareScreen().extras!!
        // Without shareType the default type and default title, summary, URL and app name are
        // used; arkInfo still passes through.
        assertEquals(1, default.getInt("req_type"))
        assertEquals(listOf("GameGhost", "精彩内容分享", "https://share.example", "GameGhost", "ark"),
            listOf("title", "summary", "targetUrl", "appName", "share_to_qq_ark_info").map { default.getString(it) })

        share.shareToQQ("""{"shareType":"IMAGE","imageLocalUrl":"/sdcard/a.png"}""")
        val image = qqShareScreen().extras!!
        // IMAGE is type 5 with cflag 1, and no title is sent.
        assertEquals(listOf(5, 1), listOf(image.getInt("req_type"), image.getInt("cflag")))
        assertEquals("/sdcard/a.png", image.getString("imageLocalUrl"))
        assertFalse(image.containsKey("title"))

        share.shareToQQ("""{"shareType":"Music","audioUrl":"https://m.example/a.mp3","title":"Song"}""")
        val music = qqShareScreen().extras!!
        assertEquals(2, music.getInt("req_type"))
        assertEquals(listOf("https://m.example/a.mp3", "Song"), listOf(music.getString("audio_url"), music.getString("title")))

        // Both spellings select mini-program type 7, with mini_program_type "3" and no appName.
        for (type in listOf("MiniProgram", "mini_program")) {
            share.shareToQQ("""{"shareType":"$type","miniProgramAppId":"mp1","miniProgramPath":"pages/i"}""")
            val mini = qqShareScreen().extras!!
            assertEquals(7, mini.getInt("req_type"))
            assertEquals(listOf("mp1", "pages/i", "3"), listOf("mini_program_appid", "mini_program_path", "mini_program_type").map { mini.getString(it) })
            assertFalse(mini.containsKey("appName"))
        }
        // A type QQ has no mapping for falls back to the default type 1.
        share.shareToQQ("""{"shareType":"video"}""")
        assertEquals(1, qqShareScreen().extras!!.getInt("req_type"))
    }

    @Test
    fun qqShareResultsReachTheCallbackThroughMainActivity() {
        val callback = RecordingCallback()
        // Without QQ the callback gets an error at once, before any screen opens.
        ShareManager.getInstance().shareToQQ(activity, ShareData(title = "t"), callback)
        assertEquals(listOf("error: QQ分享失败: QQ is not installed"), callback.events)
        share.shareToQQ("{}")
        // Through the interface the same failure is only logged.
        assertTrue(ShadowLog.getLogsForTag("ShareInterface").any { it.msg.startsWith("QQ分享失败") })

        installQQ()
        for (resultCode in listOf(Activity.RESULT_OK, Activity.RESULT_CANCELED)) {
            ShareManager.getInstance().shareToQQ(activity, ShareData(title = "t"), callback)
            // The share screen's result comes back through MainActivity's onActivityResult to
            // ShareManager.
            shadowOf(activity).receiveResult(qqShareScreen(), resultCode, Intent())
        }
        // OK maps to success and CANCELED to cancel; drop(1) skips the earlier not-installed
        // error.
        assertEquals(listOf("success: 分享成功", "cancel: 用户取消分享"), callback.events.drop(1))

        // Clearing the singleton leaves an uninitialized manager, which reports the initialize()
        // error through the callback instead of throwing.
        ShareManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        ShareManager.getInstance().shareToQQ(activity, ShareData(), callback)
        assertEquals("error: 分享管理器未初始化，请先调用initialize()", callback.events.last())
    }

    @Test
    fun shareToWeChatParsesSceneAndTypeAndSendsThroughTheShareHelper() {
        share.shareToWeChat("""{"shareType":"text","content":"hi"}""")
        // Without WeChat no intent is started, so sentToWeChat returns null.
        assertNull("nothing is sent while WeChat is absent", sentToWeChat())

        installWeChat()
        // Scene names match regardless of case: Timeline maps to the timeline scene.
        share.shareToWeChat("""{"shareType":"text","content":"hi","scene":"Timeline"}""")
        val text = sentToWeChat()!!
        assertEquals(WeChatShareHelper.SHARE_TO_TIMELINE, text.scene)
        assertEquals("hi", (text.message.mediaObject as WXTextObject).text)

        share.shareToWeChat("""{"shareType":"webpage","url":"https://x.example","title":"T","scene":"favorite"}""")
        val webpage = sentToWeChat()!!
        assertEquals(WeChatShareHelper.SHARE_TO_FAVORITE, webpage.scene)
        assertEquals("https://x.example", (webpage.message.mediaObject as WXWebpageObject).webpageUrl)
        assertEquals("T", webpage.message.title)

        // An unknown scene falls back to session, and video is sent as a webpage with the default
        // share URL.
        share.shareToWeChat("""{"shareType":"video","scene":"elsewhere"}""")
        val fallback = sentToWeChat()!!
        assertEquals(WeChatShareHelper.SHARE_TO_SESSION, fallback.scene)
        assertEquals("https://share.example", (fallback.message.mediaObject as WXWebpageObject).webpageUrl)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real PNG encoding, so thumbnails stay within WeChat's 64 KB
    fun wechatShareToolSendsTextWebpageAndImageOnlyWhenWeChatIsThere() {
        // WeChatShareTool is the wechat package's helper under another name, because this package
        // has its own WeChatShareHelper.
        val tool = WeChatShareTool(activity, "wx1")
        val picture = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)
        // Each share returns false while WeChat is not installed.
        assertFalse(tool.shareText("hi"))
        assertFalse(tool.shareWebPage("https://x.example", "T", "D"))
        assertFalse(tool.shareImage(picture))
        assertNull(sentToWeChat())

        installWeChat()
        assertTrue(tool.shareText("hi", WeChatShareTool.SHARE_TO_TIMELINE))
        assertEquals(WeChatShareTool.SHARE_TO_TIMELINE, sentToWeChat()!!.scene)
        assertTrue(tool.shareWebPage("https://x.example", "T", "D", picture))
        assertEquals("D", sentToWeChat()!!.message.description)
        assertTrue(tool.shareImage(picture, WeChatShareTool.SHARE_TO_FAVORITE))
        val image = sentToWeChat()!!
        assertEquals(WeChatShareTool.SHARE_TO_FAVORITE, image.scene)
        assertTrue(image.message.mediaObject is WXImageObject)
        // The thumbnail is made from the 300x300 bitmap and must not be empty.
        assertTrue(image.message.thumbData.isNotEmpty())
    }
}
