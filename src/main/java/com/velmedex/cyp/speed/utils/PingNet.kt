/*
 * Runs the system ping binary with the entity's host, count and deadline, appends each output line
 * to its buffer, and sets pingTime to the average round trip.
 */
package com.velmedex.cyp.speed.utils

import com.velmedex.cyp.speed.domain.PingNetEntity

/**
 * 调用系统ping命令测延迟
 */
object PingNet {
    // Summary line, for example "rtt min/avg/max/mdev = 24.1/26.9/30.2/2.5 ms".
    private val SUMMARY = Regex("""min/avg/max\S* = [\d.]+/([\d.]+)/""")

    fun ping(entity: PingNetEntity): PingNetEntity {
        val process = ProcessBuilder("ping", "-c", "${entity.pingCount}", "-w", "${entity.timeOut}", entity.host)
            .redirectErrorStream(true)
            .start()
        process.inputStream.bufferedReader().forEachLine { entity.resultBuffer.append(it).append('\n') }
        process.waitFor()
        // Group 1 is the average, so 24.1/26.9/30.2 yields 26.9; output with no summary line
        // leaves null.
        entity.pingTime = SUMMARY.find(entity.resultBuffer)?.groupValues?.get(1)
        return entity
    }
}
