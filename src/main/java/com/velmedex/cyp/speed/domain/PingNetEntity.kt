package com.velmedex.cyp.speed.domain

/**
 * One ping run: the host, how many echoes, the deadline in seconds, the command's output, and the
 * average round trip in ms (null when nothing answered).
 */
class PingNetEntity(
    val host: String,
    val pingCount: Int,
    val timeOut: Int,
    val resultBuffer: StringBuffer
) {
    var pingTime: String? = null
}
