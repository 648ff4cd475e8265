/*
 * Turns rates and millisecond timestamps into display strings.
 */
package com.velmedex.cyp.speed.utils

import java.text.SimpleDateFormat

fun sizeFormat(size: Long): String {
    // The size is treated as KB/s: 1536 gives "1.50MB/s", while exactly 1024 stays "1024KB/s"
    // because the test is strict.
    return if (size > 1024) "${String.format("%.2f", size.toFloat() / 1024)}MB/s" else "$size" + "KB/s"
}

fun timeFormat(time: Long): String = SimpleDateFormat("yyyy.MM.dd HH:mm").format(time)
