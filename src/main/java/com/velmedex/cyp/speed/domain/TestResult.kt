/*
 * One finished speed test, stored through LitePal: its IP, which network it ran on, when it ran,
 * its delay, and download and upload in bytes.
 */
package com.velmedex.cyp.speed.domain

import org.litepal.crud.LitePalSupport

class TestResult : LitePalSupport {
    /**
     * Property initializers run before this body, so every default is replaced by the given value.
     */
    constructor(
        ip: String,
        netType: Int,
        netName: String,
        testDateTime: Long,
        delay: Int,
        download: Long,
        upload: Long
    ) {
        this.ip = ip
        this.netType = netType
        this.netName = netName
        this.testDateTime = testDateTime
        this.delay = delay
        this.download = download
        this.upload = upload
    }

    var ip: String = ""
    var netType: Int=0   //1为wifi类型，其他为mobile类型
    var netName: String = ""
    var testDateTime: Long=0 //时间戳
    var delay: Int=0
    var download: Long=0 //byte为单位
    var upload: Long=0 //byte为单位
}
