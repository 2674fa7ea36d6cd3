/*
 * Opens the splash screen from the launcher intent and grants whatever permissions it asks for. It
 * then waits for the splash screen to start the next activity and opens that one too. Along the
 * way it prints each screen, the latest toast, and every dialog's message with its button labels.
 */
package com.dorletec.videomaker

import android.app.Activity
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The app's host here: starts it as the launcher does and prints what a user sees. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun start() {
        val app = RuntimeEnvironment.getApplication()
        app.applicationInfo.nativeLibraryDir = app.filesDir.path
        // Builds the activity named by the launcher intent through open, which also prints its
        // class name.
        val splash = open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        // Grants exactly what was requested and answers PERMISSION_GRANTED for each permission, as
        // if the user accepted; this is skipped when nothing was requested.
        shadowOf(splash).lastRequestedPermission?.let {
            shadowOf(app).grantPermissions(*it.requestedPermissions)
            splash.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, IntArray(it.requestedPermissions.size) { PERMISSION_GRANTED })
        }
        var next: Intent? = null
        // Each round advances 100 ms of looper time and sleeps 100 ms of real time for background
        // work, for at most 200 rounds, stopping as soon as an intent with a component has been
        // started.
        for (i in 1..200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            next = shadowOf(splash).nextStartedActivity
            if (next?.component != null) break
            Thread.sleep(100)
        }
        // Only the latest toast is printed, even if several were shown.
        if (ShadowToast.shownToastCount() > 0) println("Toast: " + ShadowToast.getTextOfLatestToast())
        if (next?.component == null) return println("No screen opened")
        open(next)
        shadowOf(Looper.getMainLooper()).idle()
        // Each shown dialog is cast to AlertDialog and printed as its message followed by the
        // positive and negative button labels.
        for (d in ShadowDialog.getShownDialogs().map { it as AlertDialog })
            println("Dialog: " + d.findViewById<TextView>(android.R.id.message)!!.text +
                " [" + d.getButton(BUTTON_POSITIVE).text + "] [" + d.getButton(BUTTON_NEGATIVE).text + "]")
    }

    @Suppress("UNCHECKED_CAST")
    private fun open(intent: Intent): Activity {
        // Loads the activity class by the intent's component name and passes the intent along, so
        // its data and extras reach the new screen.
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        println("Screen: " + type.simpleName)
        return Robolectric.buildActivity(type, intent).setup().get()
    }
}
