/*
 * Robolectric tests for the splash screen and the main activity, driven through a local HTTP
 * server and the preferences that UserData wraps. The splash screen asks for storage permission,
 * queries the server in the background and saves the answer. Tests therefore start a server with
 * serve, build the activity, then poll the main looper with settle until a result appears.
 * MainActivity is built only after its preferences are seeded, and its dialogs are checked through
 * ShadowDialog.
 */
package com.dorletec.videomaker

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.view.KeyEvent
import android.widget.TextView
import com.dorletec.videomaker.fragments.OptiMasterProcessorFragment
import com.dorletec.videomaker.utils.UserData
import com.facebook.drawee.backends.pipeline.Fresco
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Robolectric's application for the current test; the same instance backs UserData and the
     * shadows used below.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set by serve and stopped in tearDown, so each test's server frees its port.
     */
    private var server: HttpServer? = null
    /**
     * Query string of the last request the server handled, checked against the version the splash
     * screen sends.
     */
    private var query: String? = null

    @Before fun setUp() {
        // Points nativeLibraryDir at the app's files directory before any activity is built.
        app.applicationInfo.nativeLibraryDir = app.filesDir.path
        // Port 1 on loopback has no listener, so a test that never calls serve sees the splash
        // screen's connection failure; serve replaces this value.
        System.setProperty("videomaker.server", "http://127.0.0.1:1")
    }

    @After fun tearDown() {
        server?.stop(0)
    }

    private fun serve(body: String) {
        // Port 0 lets the system choose a free port, which is read back from the server address
        // once it has started.
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Every request to this path records its query and answers 200 with the fixed body.
        s.createContext("/getvideomakerinfo.php") { ex ->
            query = ex.requestURI.query
            val bytes = body.toByteArray()
            // A length of -1 tells HttpServer there is no body, so an empty body still ends the
            // response; for example "[]" is sent with length 2.
            ex.sendResponseHeaders(200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        s.start()
        server = s
        // The splash screen builds its request from this property, so serve runs before the
        // activity is built.
        System.setProperty("videomaker.server", "http://127.0.0.1:${s.address.port}")
    }

    private fun splash(): OptiSplashScreen {
        // Granting both storage permissions first makes the splash screen load at once, without a
        // permission request.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)
        return Robolectric.buildActivity(OptiSplashScreen::class.java).setup().get()
    }

    /**
     * The server reply arrives on another thread, so this drains the main looper and sleeps 25 ms
     * per round, for up to 400 rounds or about 10 seconds, and fails the test if done never turns
     * true.
     */
    private fun settle(done: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(25)
        }
        fail("no answer")
    }

    private fun assertOpensMain(a: OptiSplashScreen) =
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)

    /**
     * A null body skips serve and leaves the port 1 URL; toast is the expected latest toast text,
     * or null for none, and in every case the main activity must still open.
     */
    private fun splashFails(body: String?, toast: String?) {
        // Clears toasts from an earlier call in the same test, so each case checks only its own.
        ShadowToast.reset()
        if (body != null) serve(body)
        val a = splash()
        settle { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals(toast, ShadowToast.getTextOfLatestToast())
        assertOpensMain(a)
    }

    @Test fun splashAsksForStorageAndLoadsOnAnyAnswer() {
        val a = Robolectric.buildActivity(OptiSplashScreen::class.java).setup().get()
        // Without granted permissions, the activity asks for both storage permissions under
        // request code 1024 and has not loaded yet, so version is still empty.
        val request = shadowOf(a).lastRequestedPermission
        assertEquals(1024, request.requestCode)
        assertArrayEquals(arrayOf(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE), request.requestedPermissions)
        assertEquals("", a.version)
        // Denying both permissions still loads, which sets version to 1.0.
        a.onRequestPermissionsResult(1024, request.requestedPermissions, intArrayOf(PERMISSION_DENIED, PERMISSION_DENIED))
        assertEquals("1.0", a.version)
    }

    @Test fun splashLoadsAtOnceWhenGranted() {
        val a = splash()
        assertNull(shadowOf(a).lastRequestedPermission)
        assertEquals("1.0", a.version)
    }

    @Test fun splashSavesServerSettingsAndOpensMainTwoSecondsLater() {
        // The server's isshowad field is stored under the key isad, while the other fields keep
        // their own names.
        serve("""[{"isupdate":"1","apk":"p.k","isshowad":"1","title":"T","content":"C","downurl":"http://d/a.apk","ispinjia":"0","istiezhi":"1"}]""")
        val a = splash()
        val data = UserData(app)
        // Polls until the saved title appears, which shows the reply has been stored.
        settle { data.getData("title", "") == "T" }
        assertEquals("version=1.0", query)
        assertEquals(listOf("1", "p.k", "1", "C", "http://d/a.apk", "0", "1"),
            listOf("isupdate", "apk", "isad", "content", "downurl", "ispinjia", "istiezhi").map { data.getData(it, "") })
        // Nothing starts until two seconds of looper time have passed.
        assertNull(shadowOf(a).peekNextStartedActivity())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertOpensMain(a)
    }

    @Test fun splashErrors() {
        // No server gives the connection-error toast, an empty array gives the data-error toast
        // and unparsable text gives no toast; in each case MainActivity still opens.
        splashFails(null, "连接服务器出错")
        splashFails("[]", "获取数据出错")
        splashFails("not json", null)
    }

    @Test fun splashIgnoresBackAndHomeAndFinishesWhenStopped() {
        val controller = Robolectric.buildActivity(OptiSplashScreen::class.java).setup()
        val a = controller.get()
        for (key in intArrayOf(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_HOME))
            // onKeyDown returns true for both keys, so the splash screen consumes them.
            assertTrue(a.onKeyDown(key, KeyEvent(KeyEvent.ACTION_DOWN, key)))
        // Leaving the foreground finishes the splash screen.
        controller.pause().stop()
        assertTrue(a.isFinishing)
    }

    /**
     * Preferences are written before the activity is built because the dialogs shown during setup
     * depend on them.
     */
    private fun main(vararg saved: Pair<String, String>): MainActivity {
        val data = UserData(app)
        saved.forEach { data.saveData(it.first, it.second) }
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun clickPositive(a: MainActivity): Intent {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the looper lets the click handler run before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(a).nextStartedActivity
    }

    @Test fun mainStartsFrescoAndShowsTheFragment() {
        val a = main("ispinjia" to "0")
        assertTrue(Fresco.hasBeenInitialized())
        assertTrue(a.supportFragmentManager.findFragmentById(R.id.frame_container) is OptiMasterProcessorFragment)
    }

    @Test fun mainAsksToUpdateUnlessTheApkIsInstalled() {
        val a = main("isupdate" to "1", "apk" to "p.k", "content" to "New", "downurl" to "http://d/a.apk", "ispinjia" to "0")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The update dialog shows the saved content as its message.
        assertEquals("New", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        val intent = clickPositive(a)
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("http://d/a.apk", intent.dataString)
        // Accepting the update also stores isPin as 1.
        assertEquals("1", UserData(app).getData("isPin", "0"))
        ShadowDialog.reset()
        // Once the package named by apk is installed, a fresh launch with the same saved settings
        // shows no dialog.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "p.k" })
        main()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test fun mainAsksForARatingUntilPinned() {
        // With nothing saved, the dialog's positive button opens this app's store page in a new
        // task.
        val intent = clickPositive(main())
        assertEquals("market://details?id=com.dorletec.videomaker", intent.dataString)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        ShadowDialog.reset()
        // After that click, a second launch shows no dialog.
        main()
        assertNull(ShadowDialog.getLatestDialog())
    }
}
