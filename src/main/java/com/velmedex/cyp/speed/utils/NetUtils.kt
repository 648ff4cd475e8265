/*
 * Reports the device's network state for the screens: whether any network or Wi-Fi is connected,
 * the Wi-Fi SSID or mobile operator name, and an IPv4 address. Each check reads the active
 * NetworkInfo afresh, so a missing network gives false rather than an error.
 */
package com.velmedex.cyp.speed.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.telephony.TelephonyManager
import com.velmedex.cyp.speed.App
import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * 网络状态、名称与IP
 */
object NetUtils {

    private fun activeNetwork(context: Context): NetworkInfo? =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo

    fun isNetConnected(context: Context): Boolean = activeNetwork(context)?.isConnected == true

    fun isWifiConnected(context: Context): Boolean =
        activeNetwork(context)?.let { it.isConnected && it.type == ConnectivityManager.TYPE_WIFI } == true

    private fun wifiManager(context: Context) =
        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    // The SSID comes quoted, for example "\"Home\"".
    fun getWifiSSID(): String = wifiManager(App.instance!!).connectionInfo.ssid

    fun getOperatorName(context: Context): String =
        (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).networkOperatorName

    /**
     * On Wi-Fi the address WifiManager holds, else the first IPv4 address of an interface that is not loopback.
     */
    fun getIPAddress(context: Context): String {
        if (isWifiConnected(context)) {
            val ip = wifiManager(context).connectionInfo.ipAddress
            // WifiManager's int holds the address low byte first, and masking each shift with 0xFF
            // drops the sign bits, so 0x0501A8C0 gives 192.168.1.5.
            return "${ip and 0xFF}.${ip shr 8 and 0xFF}.${ip shr 16 and 0xFF}.${ip shr 24 and 0xFF}"
        }
        // Without Wi-Fi, a null interface list or the lack of any non-loopback IPv4 address gives
        // an empty string.
        return NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
            ?.hostAddress ?: ""
    }
}
