/*
 * Callbacks for a speed test: ping delay, download and upload progress in bytes per second, and
 * each test's success or failure.
 */
package com.velmedex.cyp.speed.callback

interface ITestResult {
    //延迟测试成功
    fun onTestDelaySuccess(value: Int)

    //下载测试成功
    fun onTestDownloadSuccess()

    //上传测试成功
    fun onTestUploadSuccess()

    //下载测试失败
    fun onTestDownloadFailed()

    //上传测试失败
    fun onTestUploadFailed()

    //上传测试进行中
    fun onTestUploadProgress(value: Long)

    //下载测试进行中
    fun onTestDownloadProgress(value: Long)
}
