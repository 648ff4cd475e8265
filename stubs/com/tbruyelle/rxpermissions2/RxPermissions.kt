// Stand-in for RxPermissions, which no registry here serves: asks the system for permissions through
// a headless fragment of the activity and emits one Permission for each, with the user's answer.
package com.tbruyelle.rxpermissions2

import android.content.pm.PackageManager
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat
import android.util.Log
import io.reactivex.Observable
import io.reactivex.subjects.ReplaySubject

/**
 * Permissions already held are emitted as granted first; the rest go to one headless fragment,
 * whose ReplaySubject is replaced on each request that asks and completes after the system
 * answers.
 */
class RxPermissions(private val activity: FragmentActivity) {
    private var logging = false

    fun setLogging(logging: Boolean) {
        this.logging = logging
    }

    fun requestEach(vararg permissions: String): Observable<Permission> {
        val (granted, asked) = permissions.partition {
            ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
        }
        val known = Observable.fromIterable(granted.map { Permission(it, true, false) })
        if (asked.isEmpty()) return known
        if (logging) Log.d(TAG, "requesting $asked")
        val fragmentManager = activity.supportFragmentManager
        val fragment = fragmentManager.findFragmentByTag(TAG) as RequestFragment?
            ?: RequestFragment().also { fragmentManager.beginTransaction().add(it, TAG).commitNow() }
        fragment.answers = ReplaySubject.create()
        fragment.requestPermissions(asked.toTypedArray(), REQUEST_CODE)
        return known.concatWith(fragment.answers!!)
    }

    class RequestFragment : Fragment() {
        var answers: ReplaySubject<Permission>? = null

        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
            val subject = answers ?: return
            permissions.forEachIndexed { i, permission ->
                val granted = grantResults.getOrNull(i) == PackageManager.PERMISSION_GRANTED
                subject.onNext(Permission(permission, granted, !granted && shouldShowRequestPermissionRationale(permission)))
            }
            subject.onComplete()
        }
    }

    private companion object {
        const val TAG = "RxPermissions"
        const val REQUEST_CODE = 42
    }
}
