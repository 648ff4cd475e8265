/*
 * About screen that shows the version name and app name. One view-id switch handles both buttons:
 * back closes the screen, and update asks Bugly's Beta to check for an upgrade.
 */
package com.velmedex.cyp.speed.act

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.velmedex.cyp.speed.BuildConfig
import com.velmedex.cyp.speed.R
import com.velmedex.cyp.speed.base.BaseActivity
import com.tencent.bugly.beta.Beta

class AboutActivity : BaseActivity(), View.OnClickListener {

    override fun init() {
        findViewById<TextView>(R.id.tvVersion).text = BuildConfig.VERSION_NAME;
        findViewById<TextView>(R.id.tvAppName).text = resources.getString(R.string.app_name);
        findViewById<ImageView>(R.id.btnBack).setOnClickListener(this);
        findViewById<TextView>(R.id.btnUpdate).setOnClickListener(this);
    }

    /**
     * The v!! assertion throws on a null view. Ids other than the two registered buttons fall
     * through the when and do nothing.
     */
    override fun onClick(v: View?) {
        when(v!!.id){
            R.id.btnBack -> {
                this.finish();
            }
            R.id.btnUpdate -> {
                 update();
            }
        }
    }

    private fun update() {
        // Runs the same upgrade check that App enables automatically at startup, but on demand.
        Beta.checkUpgrade();
    }

    override fun getLayoutRes(): Int = R.layout.activity_about;
}
