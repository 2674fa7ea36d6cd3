/*
 * Hosts the main screen and, on start, decides from stored flags whether to show an update prompt
 * and a store-rating prompt. onCreate initializes Fresco, places OptiMasterProcessorFragment into
 * the frame container, then reads values that the splash screen saved through UserData. Each
 * prompt is an AlertDialog whose positive button opens a URI with ACTION_VIEW and, only if that
 * launch succeeds, stores isPin as "1". When both conditions hold, both dialogs are shown at once.
 */
package com.dorletec.videomaker

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity

import com.facebook.drawee.backends.pipeline.Fresco
import com.dorletec.videomaker.fragments.OptiMasterProcessorFragment
import com.dorletec.videomaker.utils.CheckApkExist
import com.dorletec.videomaker.utils.UserData

class MainActivity : AppCompatActivity() {
    /**
     * Kept as a field because the update dialog's click listener runs later and reads the URL from
     * here.
     */
    var downloadurl = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fresco must be initialized before any layout using its drawee views is inflated, so this
        // call comes before setContentView.
        Fresco.initialize(this)

        setContentView(R.layout.activity_main)
        supportFragmentManager.beginTransaction().replace(R.id.frame_container, OptiMasterProcessorFragment()).commit()
        val userData = UserData(this)
        val isupdate = userData.getData("isupdate", "0")
        val apk = userData.getData("apk", "com.dorletec.tbshou")
        val content = userData.getData("content", "com.dorletec.tbshou")
        downloadurl = userData.getData("downurl", "http://www.download.example/app.apk")
        val ispinjia = userData.getData("ispinjia", "1")
        // The update prompt needs both the stored flag "1" and the package named by apk being
        // absent. For example, isupdate "1" with apk already installed shows nothing.
        if (isupdate == "1") {
            if (!CheckApkExist.checkApkExist(this, apk)) {
                UpdateDialog(content)
            }
        }
        // ispinjia defaults to "1", so with nothing stored yet the rating prompt appears unless
        // isPin has been set to "1".
        if (ispinjia == "1") {
            val isPin = userData.getData("isPin", "0")
            if (isPin == "0") {
                ShowPingjia()
            }
        }

    }

    private fun UpdateDialog(content: String) {
        val listener = DialogInterface.OnClickListener { di, i ->
            when (i) {
                DialogInterface.BUTTON_POSITIVE -> {
                    di?.dismiss()
                    try {
                        val uri = Uri.parse(downloadurl)
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        startActivity(intent)
                        // Reached only when startActivity did not throw. If no app can open the
                        // URI, isPin stays unset and the rating prompt returns on the next launch.
                        UserData(this).saveData("isPin", "1")
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
                // No action is needed here, because AlertDialog closes itself after any button
                // click.
                DialogInterface.BUTTON_NEGATIVE -> {

                }

            }
        }
        AlertDialog.Builder(this).setMessage(content)
                .setPositiveButton(getString(R.string.download), listener)
                .setNegativeButton(getString(R.string.no), listener)
                .show()


    }

    private fun ShowPingjia() {
        val listener = DialogInterface.OnClickListener { di, i ->
            when (i) {
                DialogInterface.BUTTON_POSITIVE -> {
                    di?.dismiss()
                    try {
                        // The market scheme needs an installed store app. Without one,
                        // startActivity throws, the catch logs it and isPin is left unchanged.
                        val uri = Uri.parse("market://details?id=" + packageName)
                        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(goToMarket)
                        UserData(this).saveData("isPin", "1")
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }


                }
                DialogInterface.BUTTON_NEGATIVE -> {

                }

            }
        }
        AlertDialog.Builder(this)
                .setMessage("各位小哥哥小姐姐,能否在应用商店给个好评呀,您的支持是对我们最大的鼓励。好评可解锁更多功能哟,我们会更努力做得更好的")
                .setPositiveButton(getString(R.string.pingjia), listener)
                .setNegativeButton(getString(R.string.cancel), listener)
                .show()
    }
}
