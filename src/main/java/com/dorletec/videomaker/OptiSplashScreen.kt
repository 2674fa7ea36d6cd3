/*
 * Shows a splash screen while remote configuration is fetched, saves that configuration through
 * UserData, and then opens MainActivity. Control runs from onCreate through a permission check on
 * API 23 and above to load. load reads the app's versionName and starts loadinfo on a new thread.
 * That thread stores the response text in jsoninfo and posts a status code to handler on the main
 * thread. The handler saves the parsed fields and then posts message 0, which opens MainActivity.
 * Every outcome of the fetch, including failures, ends in message 0, so the main screen still
 * opens when the server cannot be reached.
 */
package com.dorletec.videomaker

import android.Manifest
import android.annotation.TargetApi
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.view.KeyEvent
import android.widget.Toast

import com.dorletec.videomaker.utils.HttpToolkit
import com.dorletec.videomaker.utils.UserData

import org.json.JSONArray

class OptiSplashScreen : AppCompatActivity() {
    /**
     * Set in load before the worker thread starts, then sent to the server as the version query
     * parameter.
     */
    var version: String = ""
    /**
     * Written by the worker thread before it posts a message, so the handler reads the finished
     * response.
     */
    var jsoninfo: String = ""
    /**
     * Created with the no-argument constructor, so it binds to the main thread's looper and toasts
     * and startActivity run on the UI thread. Codes are 404 for an empty response, 405 for "[]",
     * 200 for data, and 0 to navigate.
     */
    private val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {

            when (msg.what) {
                404 -> {
                    Toast.makeText(this@OptiSplashScreen,
                            "连接服务器出错", Toast.LENGTH_SHORT).show()
                    this.sendEmptyMessage(0)
                }
                405 -> {
                    Toast.makeText(this@OptiSplashScreen,
                            "获取数据出错", Toast.LENGTH_SHORT).show()
                    this.sendEmptyMessage(0)
                }
                // Only the first array element is read. optString returns "" for a missing key, so
                // an absent flag is stored as "" and never equals "1" in MainActivity. Note that
                // isshowad is stored under the key "isad".
                200 -> try {
                    val array = JSONArray(jsoninfo)
                    val obj = array.getJSONObject(0)
                    val isupdate = obj.optString("isupdate")
                    val apk = obj.optString("apk")
                    val isshowad = obj.optString("isshowad")
                    val title = obj.optString("title")
                    val content = obj.optString("content")
                    val urldown = obj.optString("downurl")
                    val ispinjia = obj.optString("ispinjia")
                    val istiezhi = obj.optString("istiezhi")
                    val userData = UserData(this@OptiSplashScreen)
                    userData.saveData("isupdate", isupdate)
                    userData.saveData("apk", apk)
                    userData.saveData("isad", isshowad)
                    userData.saveData("title", title)
                    userData.saveData("content", content)
                    userData.saveData("downurl", urldown)
                    userData.saveData("ispinjia", ispinjia)
                    userData.saveData("istiezhi", istiezhi)
                    println("isad==${isshowad}")
                    // On success the splash stays visible for 2000 ms. The error paths send 0
                    // immediately.
                    sendEmptyMessageDelayed(0, 2000)
                } catch (e: Exception) {
                    println("error==${e}")
                    sendEmptyMessage(0)
                }
                0 -> {
                    val intent = Intent(this@OptiSplashScreen, MainActivity::class.java)
                    startActivity(intent)
                    finish()
                }
            }
            super.handleMessage(msg)
        }
    }
    /**
     * Runs off the main thread because Android rejects network calls on the UI thread. The server
     * base comes from a system property, with a built-in default. If the call throws, jsoninfo
     * stays empty and the result is reported as 404.
     */
    var loadinfo: Runnable = object : Runnable {
        override fun run() {
            try {
                jsoninfo = HttpToolkit.getResult(System.getProperty("videomaker.server", "http://203.0.113.10:88") + "/getvideomakerinfo.php?version=${version}")
            } catch (e: Exception) {
                e.printStackTrace()
            }
            println("jsoninfo==${jsoninfo}")
            if (!TextUtils.isEmpty(jsoninfo)) {
                // Only the exact text "[]" counts as no data. Any other non-empty body is passed
                // to the 200 parser.
                if (jsoninfo == "[]") {
                    handler.sendEmptyMessage(405)
                } else {
                    handler.sendEmptyMessage(200)
                }
            } else {
                handler.sendEmptyMessage(404)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.opti_splash_screen)
        initListener()
    }

    private fun initListener() {
        //Check for Permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkAndRequestPermission()
        } else {
            load()
        }
    }

    private fun load() {
        try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            // versionName may be null, in which case an empty version is sent.
            version = pInfo.versionName ?: ""
            Thread(loadinfo).start()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun callActivityIntent() {
        val mainIntent = Intent(this, MainActivity::class.java)
        mainIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(mainIntent)
    }

    /**
     * Finishing once the splash is hidden, for example after MainActivity covers it, removes it
     * from the back stack.
     */
    override fun onStop() {
        super.onStop()
        finish()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Consuming BACK keeps the user on the splash until the handler navigates.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        super.onDestroy()
        println("onDestroy==")
        // Clears pending messages such as the delayed 0, so a destroyed splash never starts
        // MainActivity.
        handler.removeCallbacksAndMessages(null)

    }

    @TargetApi(Build.VERSION_CODES.M)
    private fun checkAndRequestPermission() {

        val permissionsRequired = ArrayList<String>()

        // Only permissions not yet granted are requested. If none are missing, load runs at once.
        // Otherwise load runs from onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionsRequired.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionsRequired.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        if (permissionsRequired.size == 0)
            load()
        else {
            requestPermissions(permissionsRequired.toTypedArray(),
                    1024)
            return
        }
    }

    /**
     * Returns true for an empty results array, which the system delivers when a request is
     * interrupted.
     */
    private fun hasAllPermissionsGranted(grantResults: IntArray): Boolean {
        for (grantResult in grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false
            }
        }
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Both branches call load, so configuration is fetched whether or not the permissions were
        // granted.
        if (requestCode == 1024 && hasAllPermissionsGranted(grantResults)) {
            load()
        } else {
            load()
        }
    }
}
