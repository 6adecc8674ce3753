/*
 * Drives the share utilities and coroutine jobs against a loopback HTTP server that serves a small
 * PNG. Each outcome is read back as the next activity the application started. Coroutines run on
 * GlobalScope and are completed by repeatedly idling the main looper, so results posted from
 * background threads reach the test thread. Each test relies on setUp to restart the server,
 * install the messaging package and reset FileProvider.
 */
package app.share.system

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import androidx.core.content.FileProvider
import app.common.module.storage.StoragePaths
import com.aea.jhtt.base.MyApplication
import com.sun.net.httpserver.HttpServer
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXVideoObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.Random
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Runs each share job from its public call under Robolectric, through MyApplication, the real
 * FileProvider and the real open SDK. The messaging app is stood in by registering its package;
 * what it receives is the next started activity.
 */
@OptIn(DelicateCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class ShareJobsTest {

    /**
     * The wx jobs need this to be MyApplication, so that onCreate has created the IWXAPI; the chat
     * image test asserts it.
     */
    private val app: Application = RuntimeEnvironment.getApplication()
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private lateinit var server: HttpServer

    @Before
    fun setUp() {
        // Port 0 lets the system pick a free port, which url() reads back from server.address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Each request encodes a fresh 40x30 black PNG. Any other path gets the server's 404,
        // which makes URL.openStream throw; that is the failure case behind "/missing".
        server.createContext("/img.png") { exchange ->
            val out = ByteArrayOutputStream()
            ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", out)
            exchange.sendResponseHeaders(200, out.size().toLong())
            exchange.responseBody.use { it.write(out.toByteArray()) }
        }
        server.start()
        // With the package installed, package checks report it as present; the text test removes
        // it again to reach the chooser.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = WECHAT })
        // FileProvider caches its roots statically, while Robolectric gives each test a new data dir.
        val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        (cache.get(null) as HashMap<*, *>).clear()
    }

    @After
    fun tearDown() = server.stop(0)

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    private fun bitmap(width: Int = 40, height: Int = 30): Bitmap =
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

    /** Idles the main looper, where Dispatchers.Main runs, until the condition holds. */
    private fun pumpUntil(condition: () -> Boolean) {
        // 1000 rounds with 5 ms sleeps give background threads at least about five seconds to post
        // back, and failing throws instead of hanging.
        repeat(1000) {
            // Idling runs the tasks posted to the main looper, including Dispatchers.Main
            // continuations, so the condition can change between sleeps.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(5)
        }
        throw AssertionError("condition not reached")
    }

    private fun <T> runOnMain(block: suspend () -> T): T {
        // async keeps any exception inside the Deferred, so await rethrows it on the test thread
        // once the looper has driven the job to completion.
        val job = GlobalScope.async { block() }
        pumpUntil { job.isCompleted }
        return runBlocking { job.await() }
    }

    private fun startedActivity(): Intent {
        var intent: Intent? = null
        // nextStartedActivity removes the intent it returns, so each call consumes exactly one
        // started activity.
        pumpUntil { intent = shadowOf(app).nextStartedActivity; intent != null }
        return intent!!
    }

    /** What the open SDK handed to the messaging app. */
    private fun sentReq(): SendMessageToWX.Req {
        val intent = startedActivity()
        // The open SDK starts the entry activity inside the target package; the request is rebuilt
        // from that intent's extras.
        assertEquals("$WECHAT.plugin.base.stub.WXEntryActivity", intent.component!!.className)
        return SendMessageToWX.Req(intent.extras)
    }

    private fun assertNothingStarted() {
        // Gives about 200 ms of looper idling for a wrongly started activity to appear before
        // asserting that none did.
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertNull(shadowOf(app).nextStartedActivity)
    }

    /**
     * Compares the first two bytes with the JPEG start marker; copyOf pads a shorter array with
     * zeros, so empty data fails.
     */
    private fun assertJpeg(bytes: ByteArray) =
        assertArrayEquals(byteArrayOf(-1, -40), bytes.copyOf(2))

    /** Checks the saved image sent to the given share activity as a file provider URI. */
    private fun assertImageSentTo(target: String): Intent {
        val intent = startedActivity()
        assertEquals("$WECHAT.ui.tools.$target", intent.component!!.className)
        assertEquals(Intent.ACTION_SEND, intent.action)
        val uri = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The "share" path segment must match the StoragePaths directory name, and shareImg.jpg is
        // the fixed file name, so every share overwrites it.
        assertEquals("content://com.aea.jhtt.ykkd_file_provider/share/shareImg.jpg", uri.toString())
        assertJpeg(File(StoragePaths.path, "shareImg.jpg").readBytes())
        return intent
    }

    @Test
    fun shareTextGoesToShareImgUiOrElseTheChooser() {
        // The share starts synchronously, so the intent is read without pumping; while the package
        // is installed it targets ShareImgUI directly.
        ShareSystemUtils.shareText(activity, "hello")
        val direct = shadowOf(app).nextStartedActivity
        assertEquals("$WECHAT.ui.tools.ShareImgUI", direct.component!!.className)
        assertEquals("hello", direct.getStringExtra(Intent.EXTRA_TEXT))

        shadowOf(app.packageManager).removePackage(WECHAT)
        // Without the package, the same call falls back to ACTION_CHOOSER, with the text intent
        // carried in EXTRA_INTENT.
        ShareSystemUtils.shareText(activity, "hello")
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("hello", inner.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun shareImageLoadsSavesAndSendsToShareImgUi() {
        ShareSystemUtils.shareImage(activity, url("/img.png"))
        assertImageSentTo("ShareImgUI")

        ShareSystemUtils.shareImage(activity, url("/missing"))
        // A failed download neither starts anything nor shows a toast, unlike a null bitmap passed
        // to the image callbacks below.
        assertNothingStarted()
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun shareImagePyqSendsToTimelineWithReadGrant() {
        ShareSystemUtils.shareImagePyq(activity, url("/img.png"))
        val intent = assertImageSentTo("ShareToTimeLineUI")
        val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
        // Masks only the two flags of interest, so any extra flags on the intent do not break the
        // check.
        assertEquals(flags, intent.flags and flags)
    }

    @Test
    fun shareBitmapSendsToShareImgUiAndIgnoresNull() {
        ShareSystemUtils.shareBitmap(activity, bitmap())
        assertImageSentTo("ShareImgUI")

        // A null bitmap returns without starting anything.
        ShareSystemUtils.shareBitmap(activity, null)
        assertNothingStarted()
    }

    @Test
    fun shareBitmapPyqSendsToTimeline() {
        ShareSystemUtils.shareBitmapPyq(activity, bitmap())
        assertImageSentTo("ShareToTimeLineUI")
    }

    @Test
    fun saveBitmapFileWritesShareImgJpegInStoragePath() {
        val file = ShareSystemUtils.saveBitmapFile(bitmap())!!
        assertEquals(File(StoragePaths.path, "shareImg.jpg"), file)
        assertTrue(file.path.startsWith(app.filesDir.path))
        assertJpeg(file.readBytes())
        // A width of 40 shows that saveBitmapFile writes the bitmap unscaled.
        assertEquals(40, BitmapFactory.decodeFile(file.path).width)
    }

    @Test
    fun wbImageToWxJobSendsImageToChatOrNothingWhenTheUrlFails() {
        assertTrue(app is MyApplication)
        // A reachable image is sent to a chat with JPEG image data and a JPEG thumbnail; an
        // unreachable one sends nothing.
        runOnMain { WbImageToWxJob(url("/img.png")).run() }
        val req = sentReq()
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene)
        assertJpeg((req.message.mediaObject as WXImageObject).imageData)
        assertJpeg(req.message.thumbData)

        runOnMain { WbImageToWxJob(url("/missing")).run() }
        assertNothingStarted()
    }

    @Test
    fun wxPyqUrlJobSendsImageToTimeline() {
        runOnMain { WxPyqUrlJob(url("/img.png")).run() }
        val req = sentReq()
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene)
        assertTrue(req.message.mediaObject is WXImageObject)
    }

    @Test
    fun wbBitmapToWxJobSendsToChatAndRecyclesTheBitmap() {
        val source = bitmap()
        runOnMain { WbBitmapToWxJob(source).run() }
        val req = sentReq()
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene)
        assertTrue(req.message.mediaObject is WXImageObject)
        // The job recycles the bitmap it was given, so callers must not reuse it afterwards.
        assertTrue(source.isRecycled)
    }

    @Test
    fun wxPyqBitmapThumbJobKeepsALargeNoisyImageUnderTheThumbLimit() {
        // A fixed seed keeps the noise reproducible; random pixels compress poorly, which pushes
        // the JPEG size toward the 0x7FFF limit.
        val random = Random(1)
        val noisy = bitmap(1200, 900)
        noisy.setPixels(IntArray(1200 * 900) { random.nextInt() }, 0, 1200, 0, 0, 1200, 900)
        val thumb = runOnMain { WxPyqBitmapThumbJob(noisy).run() }
        assertTrue(thumb.size in 1..0x7FFF)
        assertJpeg(thumb)
        assertEquals(150, BitmapFactory.decodeByteArray(thumb, 0, thumb.size).width)
        // Unlike WbBitmapToWxJob, this job leaves the source bitmap usable.
        assertTrue(!noisy.isRecycled)
    }

    @Test
    fun shareVideoToWxCoroutineSendsVideoToChat() {
        runOnMain { ShareVideoToWxCoroutine(url("/img.png"), "http://v/1", "title", "content") }
        val req = sentReq()
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene)
        assertEquals("http://v/1", (req.message.mediaObject as WXVideoObject).videoUrl)
        assertEquals("title", req.message.title)
        assertEquals("content", req.message.description)
        assertJpeg(req.message.thumbData)
    }

    @Test
    fun shareVideoToWxPyqCoroutineSendsToTimelineEvenWithoutThumbnail() {
        // The thumbnail download fails, yet the video is still sent, just without thumbData.
        runOnMain { ShareVideoToWxPyqCoroutine(url("/missing"), "http://v/2", "t", "c") }
        val req = sentReq()
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene)
        assertEquals("http://v/2", (req.message.mediaObject as WXVideoObject).videoUrl)
        assertNull(req.message.thumbData)
    }

    @Test
    fun shareUrlToWxPyqCoroutineSendsWebPageToTimeline() {
        runOnMain { ShareUrlToWxPyqCoroutine(url("/img.png"), "http://w/3", "title", "content") }
        val req = sentReq()
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene)
        assertEquals("http://w/3", (req.message.mediaObject as WXWebpageObject).webpageUrl)
        assertEquals("title", req.message.title)
        assertEquals("content", req.message.description)
        // The 40x30 source compresses far below the limit, so the size check in
        // ShareUrlWxPyqSendCoroutine keeps the thumbnail.
        assertNotNull(req.message.thumbData)
    }

    @Test
    fun failuresShowTheCentredFailureToast() {
        val handlers = listOf(
            ShareErrorHandler(CoroutineExceptionHandler),
            ShareErrorHandler2(CoroutineExceptionHandler),
            ShareUrlExceptionHandler(CoroutineExceptionHandler),
            ShareVideoExceptionHandler(CoroutineExceptionHandler),
        )
        // Each launch throws a distinct message, so every toast wait is matched to its own handler
        // rather than to an earlier toast.
        handlers.forEachIndexed { index, handler ->
            GlobalScope.launch(handler) { throw IllegalStateException("boom$index") }
            pumpUntil { ShadowToast.getTextOfLatestToast() == "分享失败! boom$index" }
        }

        // A null bitmap handed to the image callbacks fails inside their coroutines.
        ShareSystemUtils.ChatImageLoadCallback(activity).onResourceReady(null)
        pumpUntil { ShadowToast.getTextOfLatestToast() == "分享失败! null" }
        // Clears the latest toast so that the second wait cannot pass on the first callback's
        // identical text.
        ShadowToast.reset()
        ShareSystemUtils.PyqImageLoadCallback(activity).onResourceReady(null)
        pumpUntil { ShadowToast.getTextOfLatestToast() == "分享失败! null" }
        // None of the failures above may have started a share.
        assertNothingStarted()
    }

    private companion object {
        /**
         * Used both as the installed package and as the prefix of every expected target component.
         */
        const val WECHAT = "com.tencent.mm"
    }
}
