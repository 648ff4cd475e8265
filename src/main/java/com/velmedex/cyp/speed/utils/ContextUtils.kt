package com.velmedex.cyp.speed.utils

import android.content.Context
import android.content.Intent
import android.util.DisplayMetrics
import android.view.WindowManager
import android.widget.Toast

fun <T> Context.startAct(clazz: Class<T>) {
    startActivity(Intent(this, clazz ))
}

fun <T> Context.startActWithLong(clazz: Class<T>, args: Long) {
    Intent(this, clazz )
        .apply {
            // The Long goes under the key "args", so the started activity must read that same key.
            putExtra("args", args)
        }
        .also {
            startActivity(it)
        }
}

fun Context.showToast(msg: String) {
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}

fun Context.getScreenW(): Int {
    val wm = this.getSystemService(Context.WINDOW_SERVICE) as WindowManager

    val outMetrics = DisplayMetrics()
    // Fills outMetrics in place from the default display.
    wm.defaultDisplay.getMetrics(outMetrics)
    
    return outMetrics.widthPixels
}
