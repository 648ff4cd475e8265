/*
 * Opens the system details page for this app, whose data URI is package: followed by this package
 * name.
 */
package com.velmedex.cyp.speed.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/**
 * 打开本应用的系统权限设置页面
 */
object PermissionSettingPage {

    fun start(context: Context, newTask: Boolean) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
        // Callers without an Activity context need newTask true, or startActivity refuses the
        // launch.
        if (newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
