// Stand-in for RxPermissions' result: one permission and the user's answer.
package com.tbruyelle.rxpermissions2

class Permission(@JvmField val name: String, @JvmField val granted: Boolean, @JvmField val shouldShowRequestPermissionRationale: Boolean)
