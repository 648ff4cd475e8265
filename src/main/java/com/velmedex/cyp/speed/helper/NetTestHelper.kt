/*
 * Runs three network tests and reports them through ITestResult. The delay test pings a host on an
 * io thread and delivers the rounded time on the main thread. The download and upload tests each
 * attach a listener to their own SpeedTestSocket and forward per-sample rates in bytes per second.
 * After a fixed number of non-zero samples they stop the socket and report success; these
 * callbacks come from the listener, not through the Rx chain. onDestroy drops pending results and
 * stops both sockets.
 */
package com.velmedex.cyp.speed.helper

import com.velmedex.cyp.speed.callback.ITestResult
import com.velmedex.cyp.speed.domain.PingNetEntity
import com.velmedex.cyp.speed.utils.PingNet
import fr.bmartel.speedtest.SpeedTestReport
import fr.bmartel.speedtest.SpeedTestSocket
import fr.bmartel.speedtest.inter.ISpeedTestListener
import fr.bmartel.speedtest.model.SpeedTestError
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Callable

class NetTestHelper(iTestResult: ITestResult) {

    private val TAG: String = "NetTestHelper"

    private val downloadTest = SpeedTestSocket()
    private val uploadTest = SpeedTestSocket()

    /**
     * onDestroy uses clear, not dispose, on it, so the same composite still accepts new tests
     * afterwards.
     */
    private var disposable = CompositeDisposable()
    private var iTestResult: ITestResult? = iTestResult

    fun testDelay() {
        disposable.add(
            delayObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableObserver<Int>() {
                    override fun onComplete() {
                    }

                    override fun onNext(t: Int) {
                        iTestResult!!.onTestDelaySuccess(t)
                    }

                    // A failed ping reports 0, as a missing ping time does.
                    override fun onError(e: Throwable) {
                        iTestResult!!.onTestDelaySuccess(0)
                    }
                })
        )
    }

    /**
     * defer makes the blocking ping run at subscription, on the io scheduler, rather than when the
     * Observable is built. The speed.ping.host system property can override the host.
     */
    private fun delayObservable(): Observable<Int> {
        return Observable.defer(Callable<ObservableSource<Int>> {
            //测延迟，获取时间
            val pingNetEntity =
                PingNetEntity(System.getProperty("speed.ping.host", "www.baidu.com"), 3, 5, StringBuffer())
            val pingNetResultEntity =
                PingNet.ping(pingNetEntity)
            // A null pingTime counts as 0; a time of 23.6 rounds to 24.
            val delay = pingNetResultEntity.pingTime?.toFloat() ?: 0f
            Observable.just(Math.round(delay))
        })
    }


    /**
     * The subscriber ignores everything; results reach iTestResult only from the socket listener.
     */
    fun testDownload() {
        disposable.add(
            downloadObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableObserver<Int>() {
                    override fun onComplete() {
                    }

                    override fun onNext(t: Int) {
                    }

                    override fun onError(e: Throwable) {
                    }
                })
        )
    }

    /**
     * count is shared by every callback of this listener and grows only on non-zero samples. The
     * returned value is taken once, right after startDownload returns, and nothing reads it.
     */
    private fun downloadObservable(): Observable<Int> {
        return Observable.defer(Callable<ObservableSource<Int>> {
            var count = 0
            downloadTest.addSpeedTestListener(object : ISpeedTestListener {
                override fun onCompletion(report: SpeedTestReport) { //结束

                }

                override fun onError(speedTestError: SpeedTestError, errorMessage: String?) {
                    println("[onError] $errorMessage")
                    iTestResult?.onTestDownloadFailed()
                }

                override fun onProgress(percent: Float, report: SpeedTestReport) {
                    println("[PROGRESS] progress : $percent%");
                    // transferRateBit is in bits per second, so dividing by 8 gives bytes:
                    // 8,000,000 bit/s gives 1,000,000, and any fraction is dropped.
                    val bytesPerSecond = report.transferRateBit.toLong()/8

                    // Zero-rate samples are neither counted nor reported. Samples 1 to 9 are
                    // forwarded, the 10th is not, and the 11th ends the test.
                    if (bytesPerSecond != 0L) {
                        count++
                        if (count <= 9) iTestResult?.onTestDownloadProgress(bytesPerSecond)
                    }

                    if (count >= 11) {
                        // Listeners are cleared before stopping, so any callback caused by the
                        // stop finds no listener to run again.
                        downloadTest.clearListeners()
                        downloadTest.forceStopTask()
                        downloadTest.closeSocket()
                        iTestResult?.onTestDownloadSuccess()
                    }
                }
            })
            // Started once the listener is in place, so an error on connecting reaches it.
            downloadTest.startDownload(System.getProperty("speed.download.url", "http://speedtest.fremont.linode.com/100MB-fremont.bin"),
                500)
            Observable.just(count)
        })
    }


    fun testUpload() {
        disposable.add(
            uploadObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableObserver<Int>() {
                    override fun onComplete() {
                    }

                    override fun onNext(t: Int) {
                    }

                    override fun onError(e: Throwable) {
                    }
                })
        )
    }


    private fun uploadObservable(): Observable<Int> {
        return Observable.defer(Callable<ObservableSource<Int>> {
            var count = 0
            uploadTest.addSpeedTestListener(object : ISpeedTestListener {
                override fun onCompletion(report: SpeedTestReport) {

                }

                override fun onError(speedTestError: SpeedTestError, errorMessage: String) {
                    println("[onError] $errorMessage")
                    iTestResult?.onTestUploadFailed()
                }

                override fun onProgress(percent: Float, report: SpeedTestReport) {
                    println("[PROGRESS] progress : $percent%");
                    val bytesPerSecond = report.transferRateBit.toLong()/8
                    println("[PROGRESS] progress : $bytesPerSecond")
                    if (bytesPerSecond != 0L) {
                        // Upload skips its first non-zero sample: samples 2 to 10 are forwarded,
                        // the 11th is not, and the 12th ends the test.
                        count++
                        if (count in 2..10) iTestResult?.onTestUploadProgress(bytesPerSecond)
                    }

                    if (count >= 12) {
                        uploadTest.clearListeners()
                        uploadTest.forceStopTask()
                        uploadTest.closeSocket()
                        iTestResult?.onTestUploadSuccess()
                    }
                }
            })
            // Sends 100,000,000 bytes to the URL from speed.upload.url or the default, with
            // progress reported every 500 ms.
            uploadTest.startUpload(System.getProperty("speed.upload.url", "http://ipv4.ikoula.testdebit.info/"),
                100000000 , 500)

            Observable.just(count)
        })
    }

    /**
     * Call this from the owner's teardown. Clearing the composite stops any pending delay result,
     * and each socket loses its listeners before it is stopped and closed.
     */
    fun onDestroy() {
        disposable.clear()
        uploadTest.clearListeners()
        uploadTest.forceStopTask()
        uploadTest.closeSocket()
        downloadTest.clearListeners()
        downloadTest.forceStopTask()
        downloadTest.closeSocket()
    }

}
