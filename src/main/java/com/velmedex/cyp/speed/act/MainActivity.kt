/*
 * Runs a three-stage network speed test on the main screen, in the order delay, download, upload,
 * then saves the result and opens the result screen. A tap on the test button first checks the
 * connection. Mobile data then asks for confirmation. Wi-Fi on API 27 and above checks location
 * permission and providers. Only after that does test() start the delay stage on NetTestHelper.
 * Each ITestResult callback updates its row, the dashboard and the wave view, then asks the helper
 * for the next stage. The isTesting flag is shared by the button, the callbacks and the network
 * receiver, and stopTest() clears it while resetting the screen.
 */
package com.velmedex.cyp.speed.act

import android.Manifest
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.PopupWindow

import com.velmedex.cyp.speed.R
import com.velmedex.cyp.speed.base.BaseActivity
import com.velmedex.cyp.speed.callback.ITestResult
import com.velmedex.cyp.speed.domain.TestResult
import com.velmedex.cyp.speed.helper.NetTestHelper
import com.velmedex.cyp.speed.utils.DensityUtil
import com.velmedex.cyp.speed.utils.NetUtils
import com.velmedex.cyp.speed.utils.PermissionSettingPage
import com.velmedex.cyp.speed.utils.showToast
import com.velmedex.cyp.speed.utils.startAct
import com.velmedex.cyp.speed.utils.startActWithLong
import com.velmedex.cyp.speed.utils.sizeFormat
import com.velmedex.cyp.speed.widgets.CustomDialog
import com.velmedex.cyp.speed.widgets.DashboardView
import com.jaeger.library.StatusBarUtil
import com.tbruyelle.rxpermissions2.Permission
import com.tbruyelle.rxpermissions2.RxPermissions

import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : BaseActivity(), View.OnClickListener, ITestResult {
    private val TAG = "MainActivity"
    //popview小弹窗
    private var popWindow: PopupWindow? = null
    //waveview数据源
    private var waveVals = mutableListOf<Int>()
    //是否正在测试中
    private var isTesting = false
    //0-无连接，1-wifi，2-流量
    private var netType = 0
    //网络检测类
    private var netTestHelper: NetTestHelper? = null
    //存储历史记录所需的信息
    private var download = 0L
    private var upload = 0L
    private var delay = 0
    //API 27及以上系统需动态获取地理位置权限
    private var rxPermissions: RxPermissions? = null
    //Broadcast监听网络状态变化
    private lateinit var netWorkStateReceiver: NetWorkStateReceiver
    //按两次返回键，退出程序
    private var pressTime = 0L

    // Wires the three buttons and creates the helper with this activity, which implements
    // ITestResult. It also registers the network receiver, which onDestroy unregisters.
    override fun init() {
        StatusBarUtil.setColor(this, Color.parseColor("#1a1d26"))

        btnTest.setOnClickListener(this)
        btnMore.setOnClickListener(this)
        btnRecord.setOnClickListener(this)

        netTestHelper = NetTestHelper(this)

        //监听网络状态变化
        registBroadcast()

        //打印信息
        rxPermissions = RxPermissions(this)
        rxPermissions?.setLogging(true)
    }

    override fun getLayoutRes(): Int = R.layout.activity_main

    private fun registBroadcast() {
        // The receiver is kept in a field because unregisterReceiver in onDestroy needs the same
        // instance.
        netWorkStateReceiver = NetWorkStateReceiver()
        val intentFilter = IntentFilter()
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        registerReceiver(netWorkStateReceiver, intentFilter)
    }

    override fun onClick(v: View?) {
        // The test button toggles: isTesting decides whether a tap stops a running test or starts
        // a new one.
        when (v!!.id) {
            R.id.btnTest -> {
                if (isTesting) stopTest() else startTest()
            }
            R.id.btnMore -> {//显示小弹窗
                showPopView()
            }
            R.id.btnRecord -> {//查看测试记录
                startAct(this, RecordActivity::class.java)
                overridePendingTransition(R.anim.act_in, R.anim.act_out)
            }
        }
    }

    /**
     * 开始测试
     */
    private fun startTest() {
        if (!isNetConnect()) {
            showToast(this, "网络未连接")
            return
        }

        // netType was just refreshed by isNetConnect above. On mobile data only the right dialog
        // button runs test(), and this path skips the permission check.
        if (netType == 2) {//移动网络测速
            val dialog = CustomDialog()
            dialog.show(supportFragmentManager, object : CustomDialog.DialogButtonClickedListener {
                override fun onLeftButtonClick(any: Any?) {
                    dialog.dismiss()
                }

                override fun onRightButtonClick(any: Any?) {
                    dialog.dismiss()
                    test()
                }

            })
        } else {//wifi测速
            // On API 27 and above, checkPerm calls test() only after permission is granted and a
            // location provider is on. Older versions start at once.
            if (Build.VERSION.SDK_INT >= 27) {//API 27及以上系统需动态获取地理位置权限
                checkPerm()
            } else {
                test()
            }
        }
    }

    // Sets the delay row to its active state and sets isTesting before the helper is called. The
    // later callbacks check that flag and skip their work when it is false.
    private fun test() {
        tabView.visibility = View.GONE

        tvDelay.visibility = View.INVISIBLE
        wvDelay.visibility = View.VISIBLE
        imgDelay.setImageResource(R.mipmap.main_delay_light)
        tvDelayHint.setTextColor(resources.getColor(R.color.main_text_color_green))

        btnTest.setBackgroundResource(R.drawable.shape_main_btn)
        btnTest.text = "停止测速"
        isTesting = true

        dashboardView.setValue(DashboardView.DashType.DELAY, 0)

        netTestHelper!!.testDelay()
    }

    /**
     * 网络是否连接
     */
    private fun isNetConnect(): Boolean {
        if (!NetUtils.isNetConnected(this)) {
            tvNetName.text = "网络未连接"
            return false
        }

        if (NetUtils.isWifiConnected(this)) {
            tvNetName.text = NetUtils.getWifiSSID().replace("\"", "")
            imgNet.setImageResource(R.mipmap.main_wifi)
            netType = 1
        } else {
            tvNetName.text = NetUtils.getOperatorName(this).replace("\"", "")
            imgNet.setImageResource(R.mipmap.main_mobile_gray)
            netType = 2
        }
        return true
    }

    /**
     * 判断权限是否被授予及gps是否打开
     */
    @SuppressLint("CheckResult")
    private fun checkPerm() {
        // requestEach emits one Permission per requested name, so accept runs once here. If
        // permission is denied but the rationale flag is set, only a toast is shown. If it is
        // denied without the rationale flag, a dialog offers the system settings page.
        rxPermissions!!.requestEach(Manifest.permission.ACCESS_FINE_LOCATION)
                .subscribe(object : Consumer<Permission> {
                    override fun accept(permission: Permission) {
                        if (permission.granted) {//同意了权限
                            if (checkGPSIsOpen()) {
                                // Refreshes the network label and netType again now that location
                                // permission is granted, then starts the test.
                                isNetConnect()
                                //开始测试
                                test()
                            } else {
                                openGps()
                            }
                        } else if (permission.shouldShowRequestPermissionRationale) {
                            showToast(this@MainActivity, "该系统wifi测速需要定位权限")
                        } else {
                            //已拒绝不再提醒
                            showOpenSettingDialog()
                        }
                    }
                })
    }

    /**
     * 手动开启权限的dialog
     */
    private fun showOpenSettingDialog() {
        // Only the right button acts, opening the permission settings page; the left button does
        // nothing.
        CustomDialog.newInstance("该系统wifi测速需要获取位置权限，请前往系统权限设置并打开")
                .show(supportFragmentManager, object : CustomDialog.DialogButtonClickedListener {
                    override fun onRightButtonClick(any: Any?) {
                        PermissionSettingPage.start(this@MainActivity, false)
                    }

                    override fun onLeftButtonClick(any: Any?) {
                    }

                })
    }

    /**
     * 检测GPS地理位置是否打开
     */
    private fun checkGPSIsOpen(): Boolean {
        // Location counts as on if either the GPS or the network provider is enabled, so a device
        // with only network location passes.
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val gpsIsOpen = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val netProviderOpen = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        return gpsIsOpen || netProviderOpen
    }

    /**
     * 开启gps
     */
    private fun openGps() {
        CustomDialog.newInstance("请打开gps")
                .show(supportFragmentManager, object : CustomDialog.DialogButtonClickedListener {
                    override fun onRightButtonClick(any: Any?) {
                        val gpsIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                        // After the user returns from location settings, another tap on the test
                        // button runs checkPerm again.
                        startActivityForResult(gpsIntent, 111)
                    }

                    override fun onLeftButtonClick(any: Any?) {

                    }

                })
    }

    // Puts every row back to its idle placeholder, restores the green download theme and clears
    // the wave data. It also calls the helper's onDestroy, the same call used when the activity is
    // destroyed. This runs from the stop button, on failures, on network changes and after saving.
    private fun stopTest() {
        tabView.visibility = View.VISIBLE

        tvDelay.visibility = View.VISIBLE
        tvDelay.text = "--ms"
        tvDownload.visibility = View.VISIBLE
        tvDownload.text = "--/s"
        tvUpload.visibility = View.VISIBLE
        tvUpload.text = "--/s"
        wvDelay.visibility = View.GONE
        wvDownload.visibility = View.GONE
        wvUpload.visibility = View.GONE
        tvDelayHint.setTextColor(resources.getColor(R.color.main_text_color_gray))
        tvDownloadHint.setTextColor(resources.getColor(R.color.main_text_color_gray))
        tvUploadHint.setTextColor(resources.getColor(R.color.main_text_color_gray))
        imgDelay.setImageResource(R.mipmap.main_delay)
        imgDownload.setImageResource(R.mipmap.main_download)
        imgUpload.setImageResource(R.mipmap.main_upload)

        btnTest.setBackgroundResource(R.drawable.shape_main_btn_light)
        btnTest.text = "开始测速"
        isTesting = false

        waveVals.clear()
        dashboardView.setValue(null, 0)
        waveGroup.visibility = View.GONE
        dashboardView.setViewTheme(true)
        waveView.setWaveColorGreen(true)

        netTestHelper!!.onDestroy()
    }

    override fun onDestroy() {
        // Stops helper work and unregisters the receiver registered in init before the base class
        // tears down.
        netTestHelper!!.onDestroy()
        unregisterReceiver(netWorkStateReceiver)
        super.onDestroy()
    }

    /**
     * 显示小弹窗
     */
    private fun showPopView() {
        // The popup is built once and reused on later taps. The fourth constructor argument makes
        // it focusable.
        if (popWindow == null) {
            val contentView = layoutInflater.inflate(R.layout.pop_view, null, false)
            popWindow = PopupWindow(contentView, DensityUtil.dip2px(110f).toInt(), DensityUtil.dip2px(104f).toInt(), true)
            contentView.findViewById<LinearLayout>(R.id.btnAbout).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    popWindow!!.dismiss()
                    startAct(this@MainActivity, AboutActivity::class.java)
                }

            })
            contentView.findViewById<LinearLayout>(R.id.btnEvaluate).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    popWindow!!.dismiss()
                    // Opens this package's store page. If no app handles the market URI,
                    // ActivityNotFoundException is caught and a toast is shown.
                    val uri = Uri.parse("market://details?id=$packageName")
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        showToast(this@MainActivity, "尚未安装应用市场，无法评分")
                    }
                }

            })
            // A transparent background drawable together with outside touch lets a tap outside the
            // popup close it.
            popWindow!!.setBackgroundDrawable(ColorDrawable(0))
            popWindow!!.isTouchable = true
            popWindow!!.isOutsideTouchable = true
        }
        // The popup is placed below btnMore, shifted 74dp left and 8dp up.
        popWindow!!.showAsDropDown(btnMore, -DensityUtil.dip2px(74f).toInt(), -DensityUtil.dip2px(8f).toInt())
    }

    // A delay of 0 counts as a failed measurement: a toast is shown and the test stops. Otherwise,
    // for example, 35 is shown as "35ms", the delay row goes idle and the download stage starts.
    override fun onTestDelaySuccess(value: Int) {
        if (value == 0) {
            showToast(this, "网络不稳定,建议重新测试")
            stopTest()
            return
        }

        tvDelay.text = "${value}ms"
        delay = value
        tvDelay.visibility = View.VISIBLE
        wvDelay.visibility = View.GONE
        imgDelay.setImageResource(R.mipmap.main_delay)
        tvDelayHint.setTextColor(resources.getColor(R.color.main_text_color_gray))

        tvDownload.visibility = View.INVISIBLE
        wvDownload.visibility = View.VISIBLE
        imgDownload.setImageResource(R.mipmap.main_download_light)
        tvDownloadHint.setTextColor(resources.getColor(R.color.main_text_color_green))

        dashboardView.setValue(DashboardView.DashType.DOWNLOAD, 0)
        waveGroup.visibility = View.VISIBLE

        netTestHelper!!.testDownload()
    }

    override fun onTestDownloadProgress(value: Long) {
        // Progress and result callbacks post their UI work with runOnUiThread, so the helper may
        // call them from another thread. Work still queued when a stop resets the screen is
        // skipped.
        runOnUiThread {
            if (!isTesting) return@runOnUiThread
            // Example: a value of 2097152 gives 2097152 / 1024 = 2048. That number is formatted
            // for the label, drawn on the dashboard and added as one wave point, so each report
            // grows the curve by one.
            download = value
            wvDownload.visibility = View.GONE
            tvDownload.visibility = View.VISIBLE
            tvDownload.text = sizeFormat(value / 1024)
            dashboardView.setValue(DashboardView.DashType.DOWNLOAD, (value / 1024).toInt())

            waveVals.add((value / 1024).toInt())
            waveView.setValues(waveVals)
        }
    }

    // Moves to the upload stage. The dashboard and wave switch to their non-green theme, and
    // waveVals is cleared so the upload curve starts empty.
    override fun onTestDownloadSuccess() {
        runOnUiThread {
            if (!isTesting) return@runOnUiThread
            imgDownload.setImageResource(R.mipmap.main_download)
            tvDownloadHint.setTextColor(resources.getColor(R.color.main_text_color_gray))

            imgUpload.setImageResource(R.mipmap.main_upload_light)
            tvUploadHint.setTextColor(resources.getColor(R.color.main_text_color_purple))

            dashboardView.setValue(DashboardView.DashType.UPLOAD, 0)
            waveVals.clear()
            waveView.setValues(waveVals)

            dashboardView.setViewTheme(false)
            waveView.setWaveColorGreen(false)

            tvUpload.visibility = View.INVISIBLE
            wvUpload.visibility = View.VISIBLE

            netTestHelper?.testUpload()
        }
    }

    // Same steps as download progress, but it stores the value in upload and uses the upload row.
    override fun onTestUploadProgress(value: Long) {
        runOnUiThread {
            if (!isTesting) return@runOnUiThread
            upload = value
            wvUpload.visibility = View.GONE
            tvUpload.visibility = View.VISIBLE
            tvUpload.text = sizeFormat(value / 1024)
            dashboardView.setValue(DashboardView.DashType.UPLOAD, (value / 1024).toInt())

            waveVals.add((value / 1024).toInt())
            waveView.setValues(waveVals)
        }
    }

    // A success that arrives after a stop saves nothing, because isTesting is already false.
    override fun onTestUploadSuccess() {
        runOnUiThread { if (isTesting) saveRecord() }
    }

    // Failure handlers do not check isTesting, so a failure arriving after a stop resets the
    // screen again.
    override fun onTestDownloadFailed() {
        runOnUiThread {
            showToast(this, "网络不稳定,建议重新测试")
            stopTest()
        }
    }

    override fun onTestUploadFailed() {
        runOnUiThread {
            showToast(this, "网络不稳定,建议重新测试")
            stopTest()
        }
    }

    // One timestamp is used as the record time and also passed to TestResultActivity. The record
    // holds the IP address, netType, the shown network name, delay and the raw download and upload
    // values. stopTest then leaves the screen idle for when the user comes back.
    private fun saveRecord() {
        //存入数据库，并跳转到测试结果界面
        val now = System.currentTimeMillis()
        TestResult(
                NetUtils.getIPAddress(this),
                netType,
                tvNetName.text.toString(),
                now,
                delay,
                download,
                upload
        ).save()
        startActWithLong(this, TestResultActivity::class.java, now)

        stopTest()
    }

    /**
     * 广播监听网络状态变化
     */
    inner class NetWorkStateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.e(TAG, "netword state change")
            isNetConnect()
            if (isTesting) {
                showToast(this@MainActivity, "网络状态已改变,建议重新测试")
                stopTest()
            }
        }

    }

    /**
     * 2秒内连按两次返回键，退出程序
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Example: a first press at 10000 ms gives 10000 - 0 > 2000, so the hint shows and
        // pressTime becomes 10000. A second press at 11500 gives 1500, which is not above 2000, so
        // the activity finishes and the process exits.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            val nowTime = System.currentTimeMillis()
            if (nowTime - pressTime > 2000) {
                showToast(this, "再按一次退出程序")
                pressTime = nowTime
            } else {
                finish()
                System.exit(0)
            }
            // Consuming the back key stops the default back behaviour from finishing the activity
            // on the first press.
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

}
