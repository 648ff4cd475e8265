/*
 * Base activity: on creation it sets a custom density and the subclass layout, then calls init,
 * and it reports resume and pause to Umeng analytics.
 */
package com.velmedex.cyp.speed.base

import android.os.Bundle
import android.support.annotation.LayoutRes
import android.support.v7.app.AppCompatActivity
import com.velmedex.cyp.speed.App
import com.velmedex.cyp.speed.utils.DensityUtil
import com.umeng.analytics.MobclickAgent

/**
 * 所有Activity的基类 封装一些共有的方法
 */
abstract class BaseActivity : AppCompatActivity() {

    protected abstract @LayoutRes
    fun getLayoutRes(): Int

    protected abstract fun init()


    /**
     * Density is set before the layout inflates, and init runs after it so subclasses can find
     * their views; App.instance must already be set here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //设备尺寸转换
        DensityUtil.setCustomDensity(this, App.instance!!, 360)
        setContentView(getLayoutRes())
        init();
    }

    override fun onResume() {
        super.onResume()
        //友盟统计
        MobclickAgent.onResume(this)
    }


    override fun onPause() {
        super.onPause()
        //友盟统计
        MobclickAgent.onPause(this)
    }
}
