/*
 * Reports whether a package is installed: the package manager's info lookup succeeds for installed
 * packages and throws NameNotFoundException for absent ones.
 */
package com.dorletec.videomaker.utils

import android.content.Context
import android.content.pm.PackageManager

object CheckApkExist {
    fun checkApkExist(context: Context, packageName: String): Boolean {
        return try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
