/*
 * Application subclass that, at process start, stores itself in a companion field for global
 * access, initialises the LitePal database, configures Bugly upgrade checks and initialises Umeng
 * analytics.
 */
package com.velmedex.cyp.speed

import android.app.Application
import android.os.Environment
import com.velmedex.cyp.speed.act.MainActivity
import com.tencent.bugly.Bugly
import com.tencent.bugly.beta.Beta
import com.umeng.commonsdk.UMConfigure
import org.litepal.LitePal

class App:Application() {

    override fun onCreate() {
        super.onCreate()
        setInstance(this)
        LitePal.initialize(this)
        setupBugly()
        UMConfigure.init(this,UMConfigure.DEVICE_TYPE_PHONE,null);
    }

    private fun setupBugly() {
        // The Beta options are assigned before Bugly.init, so they are already set when it starts.
        Beta.autoInit=true;
        Beta.autoCheckUpgrade=true
        Beta.storageDir= Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        Beta.canShowUpgradeActs.add(MainActivity::class.java);
        Bugly.init(this,"YOUR_BUGLY_APP_ID",false);
    }

    companion object {
        /**
         * Null until onCreate runs; the private setter lets only the companion assign it.
         */
        var instance: App? = null
            private set

        private fun setInstance(app: App) {
            instance = app
        }
    }
}
