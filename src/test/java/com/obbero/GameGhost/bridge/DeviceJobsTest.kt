/*
 * Drives the device-facing bridge actions end to end: a test sends a page message, MainActivity
 * starts a picker or the scanner, the test feeds a result back as Android would, then decodes the
 * response script the bridge evaluated. Pickers are answered from Robolectric's record of
 * activities started for result, so answerPicker must come after the send that started one, and
 * each call consumes that record. Files live in a TemporaryFolder, so the names and sizes in the
 * answers are known in advance: a four-byte file must report size "4".
 */
package com.obbero.GameGhost.bridge

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.util.Base64
import android.webkit.WebChromeClient
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.obbero.GameGhost.MainActivityHarness
import com.obbero.GameGhost.qrcode.QRCodeScannerActivity
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities

class DeviceJobsTest : MainActivityHarness() {

    @get:Rule
    val folder = TemporaryFolder()

    private fun file(name: String, bytes: ByteArray): Uri = Uri.fromFile(folder.newFile(name).apply { writeBytes(bytes) })

    /** Answers the picker that the app started, as Android hands the result back to MainActivity. */
    private fun answerPicker(resultCode: Int, data: Intent?): Intent {
        // nextStartedActivityForResult removes the entry it returns, so a second call sees the
        // next picker; with nothing started it returns null and this line fails at .intent.
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        // receiveResult matches the intent to the request code MainActivity started it with and
        // delivers the result to its onActivityResult.
        shadowOf(activity).receiveResult(started, resultCode, data)
        return started
    }

    @Test
    fun deviceInfoAnswersEveryFieldWithSafeAreaInsetsAsAnObject() {
        val data = send("getDeviceInfo").single().getJSONObject("data")
        assertEquals("Android", data.getString("platform"))
        // Only presence is checked for values that depend on the emulated device.
        listOf("version", "model", "screenWidth", "screenHeight", "statusBarHeight", "isDarkMode", "language", "timezone")
            .forEach { assertTrue(it, data.has(it)) }
        val insets = data.getJSONObject("safeAreaInsets")
        listOf("top", "bottom", "left", "right").forEach { assertTrue(it, insets.has(it)) }
        // appVersion and buildNumber come back as strings, not numbers.
        assertEquals("1.1", data.getString("appVersion"))
        assertEquals("2", data.getString("buildNumber"))
    }

    @Test
    fun networkStatusFollowsTheActiveNetworksTransport() {
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)!!
        fun status() = send("getNetworkStatus").single().getJSONObject("data").getString("status")
        // Replaces the capabilities of the current active network with ones that carry only the
        // given transport.
        fun transport(type: Int) = shadowOf(connectivity).setNetworkCapabilities(
            connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(type) }
        )
        transport(NetworkCapabilities.TRANSPORT_WIFI)
        assertEquals("wifi", status())
        transport(NetworkCapabilities.TRANSPORT_CELLULAR)
        assertEquals("cellular", status())
        // With no active network info the answer is "none", even though capabilities were set
        // before.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertEquals("none", status())
    }

    @Test
    fun badgeCountPostsTheBadgeNotificationAndZeroCancelsIt() {
        val notifications = activity.getSystemService(NotificationManager::class.java)!!
        val answer = send("setBadgeCount", """{"count":5}""").single()
        assertEquals(5, answer.getJSONObject("data").getInt("badgeCount"))
        // The badge is posted as notification id 1, with the app's icon as small icon.
        val badge = shadowOf(notifications).getNotification(1)
        assertEquals(5, badge.number)
        assertEquals(activity.applicationInfo.icon, badge.smallIcon.resId)

        // A count of 0 answers 0 and leaves no notification at all.
        assertEquals(0, send("setBadgeCount", """{"count":0}""").single().getJSONObject("data").getInt("badgeCount"))
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
    }

    @Test
    fun scanOpensTheScannerAndAnswersTheDecodedText() {
        val text = "https://app.example/login?ticket=7"
        // The BitMatrix is indexed [x, y] with true for dark modules; they are painted black on
        // white so the decoder reads the same text back.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200)
        val picture = BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 200) for (y in 0 until 200) picture.setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
        val pictureFile = folder.newFile("qr.png").also { ImageIO.write(picture, "png", it) }
        // camera.image names the QR picture for the scanner; it is cleared in finally so later
        // tests in the same JVM do not inherit it.
        System.setProperty("camera.image", pictureFile.path)
        try {
            // Scanning answers nothing until the scanner returns, so the send itself yields no
            // response.
            assertTrue(send("scanQRCode", requestId = 3).isEmpty())
            val started = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(QRCodeScannerActivity::class.java.name, started.component!!.className)
            val scanner = runScanner(started)
            assertEquals(Activity.RESULT_OK, shadowOf(scanner).resultCode)
            // The scanner's result is forwarded to MainActivity by hand, as Android would on
            // return.
            shadowOf(activity).receiveResult(started, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
            val answer = responses().single()
            assertEquals(3, answer.getInt("requestId"))
            assertEquals(text, answer.getJSONObject("data").getString("qrcodeData"))
        } finally {
            System.clearProperty("camera.image")
        }
    }

    @Test
    fun scanCancelAndABridgeWithoutLauncherAnswerTheirErrors() {
        send("scanQRCode")
        answerPicker(Activity.RESULT_CANCELED, null)
        assertEquals("用户取消扫码", responses().single().getString("error"))

        // A bridge built directly, outside MainActivity, answers the not-initialized error; the
        // message has no type field and is still answered.
        AndroidBridge(activity, webView).sendMessage("""{"action":"scanQRCode","requestId":2}""")
        val answer = responses().single()
        assertFalse(answer.getBoolean("success"))
        assertEquals("扫码功能未初始化", answer.getString("error"))
    }

    @Test
    fun selectImageAnswersThePickedImage() {
        send("selectImage", requestId = 4)
        val uri = file("photo.png", byteArrayOf(1, 2, 3, 4))
        // One picked item comes back as data, not clipData.
        val picker = answerPicker(Activity.RESULT_OK, picked(uri))
        assertEquals(Intent.ACTION_PICK, picker.action)
        assertEquals("image/*", picker.type)
        val image = responses().single().getJSONObject("data").getJSONArray("images").getJSONObject(0)
        assertEquals(Base64.encodeToString(byteArrayOf(1, 2, 3, 4), Base64.NO_WRAP), image.getString("base64"))
        assertEquals("photo.png", image.getString("fileName"))
        // mimeType is answered as image/jpeg even for a .png name, and size is the byte count as a
        // string.
        assertEquals("image/jpeg", image.getString("mimeType"))
        assertEquals("4", image.getString("size"))
    }

    @Test
    fun multipleSelectionReadsClipDataAndDropsAnItemThatCantBeRead() {
        send("selectImage", """{"allowMultiple":true}""")
        // Never created, so reading it fails; that item is dropped and the others keep their
        // order.
        val missing = Uri.fromFile(File(folder.root, "gone.png"))
        val picker = answerPicker(Activity.RESULT_OK, picked(file("a.png", byteArrayOf(1)), missing, file("b.png", byteArrayOf(2, 2))))
        // allowMultiple switches the picker from ACTION_PICK to ACTION_GET_CONTENT with
        // EXTRA_ALLOW_MULTIPLE.
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val images = responses().single().getJSONObject("data").getJSONArray("images")
        assertEquals(listOf("a.png", "b.png"), (0 until images.length()).map { images.getJSONObject(it).getString("fileName") })

        send("selectImage", """{"allowMultiple":true}""")
        // When every item fails, the answer is the no-image-data error rather than an empty list.
        answerPicker(Activity.RESULT_OK, picked(missing, missing))
        assertEquals("未获取到图片数据，请重试", responses().single().getString("error"))
    }

    @Test
    fun selectVideoAnswersThePickedVideosAndACancel() {
        send("selectVideo", """{"allowMultiple":true}""", requestId = 5)
        val picker = answerPicker(Activity.RESULT_OK, picked(file("clip.mp4", byteArrayOf(9, 9, 9))))
        assertEquals("video/*", picker.type)
        val video = responses().single().getJSONObject("data").getJSONArray("videos").getJSONObject(0)
        assertEquals("clip.mp4", video.getString("fileName"))
        assertEquals("video/mp4", video.getString("mimeType"))
        assertEquals("3", video.getString("size"))

        send("selectVideo")
        answerPicker(Activity.RESULT_CANCELED, null)
        // Each media type has its own cancel message.
        assertEquals("用户取消选择视频", responses().single().getString("error"))
        send("selectImage")
        answerPicker(Activity.RESULT_CANCELED, null)
        assertEquals("用户取消选择图片", responses().single().getString("error"))
    }

    @Test
    fun pageFileInputLaunchesThePickerAndHandsThePickedUrisToThePage() {
        // Starts non-null so that the later null assertion proves the cancel reached the callback.
        var picked: Array<Uri>? = emptyArray()
        val params = object : WebChromeClient.FileChooserParams() {
            // MODE_OPEN_MULTIPLE becomes EXTRA_ALLOW_MULTIPLE, and the accept type becomes the
            // picker's MIME type.
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("video/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent(): Intent? = null
        }
        val chooser = shadowOf(webView).webChromeClient!!
        // true tells the WebView the app has taken the chooser and will call the callback.
        assertTrue(chooser.onShowFileChooser(webView, { picked = it }, params))
        val one = file("one.mp4", byteArrayOf(1))
        val two = file("two.mp4", byteArrayOf(2))
        val picker = answerPicker(Activity.RESULT_OK, picked(one, two))
        assertEquals("video/*", picker.type)
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        assertArrayEquals(arrayOf(one, two), picked)

        chooser.onShowFileChooser(webView, { picked = it }, params)
        answerPicker(Activity.RESULT_CANCELED, null)
        // A cancel calls back with null, not with an empty array.
        assertNull(picked)
    }

    @Test
    fun unknownActionAnswersAnErrorWithoutDataAndBadJsonIsOnlyLogged() {
        val answer = send("flyToTheMoon", requestId = 9).single()
        assertEquals(9, answer.getInt("requestId"))
        assertFalse(answer.getBoolean("success"))
        // Errors carry no data key at all.
        assertFalse(answer.has("data"))
        assertEquals("未知的action: flyToTheMoon", answer.getString("error"))

        // Unparsable input has no requestId to answer, so it is only logged.
        bridge.sendMessage("not json")
        assertTrue(responses().isEmpty())
        assertTrue(ShadowLog.getLogsForTag("AndroidBridge").any { it.msg == "处理前端消息失败" })
    }
}
