/*
 * Helpers that act through a caller-supplied Context: launch an activity by class, optionally with
 * a Long extra, show a short toast, and read the default display's width in pixels. None of them
 * hold state.
 */
package com.velmedex.cyp.speed.utils

import android.content.Context
import android.content.Intent
import android.util.DisplayMetrics
import android.view.WindowManager
import android.widget.Toast

fun <T> startAct(context: Context, clazz: Class<T>) = with(context) {
    startActivity(Intent(this, clazz ))
}

fun <T> startActWithLong(context: Context, clazz: Class<T>, args: Long) = with(context) {
    Intent(this, clazz )
        .apply {
            // The receiving activity must read the Long back under this exact "args" key.
            putExtra("args", args)
        }
        .also {
            startActivity(it)
        }
}

fun showToast(context: Context, msg: String) {
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
}

fun getScreenW(context: Context): Int {
    val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

    val outMetrics = DisplayMetrics()
    // getMetrics fills outMetrics in place, so widthPixels is read only after this call.
    wm.defaultDisplay.getMetrics(outMetrics)
    
    return outMetrics.widthPixels
}
