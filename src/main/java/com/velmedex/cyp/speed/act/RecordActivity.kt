/*
 * Lists the saved speed-test records in a vertical list, filled once when init runs; the back
 * button only finishes the screen.
 */
package com.velmedex.cyp.speed.act

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.ImageView
import com.velmedex.cyp.speed.R
import com.velmedex.cyp.speed.adapter.RecordAdapter
import com.velmedex.cyp.speed.base.BaseActivity
import com.velmedex.cyp.speed.domain.TestResult
import org.litepal.LitePal

/**
 * 测试记录，最新的在前
 */
class RecordActivity : BaseActivity() {

    override fun init() {
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
        val adapter = RecordAdapter()
        val list = findViewById<RecyclerView>(R.id.rvRecord)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        // Sorting by testDateTime descending puts the largest timestamp first, so records timed
        // 2,000,000 and 1,000,000 show in that order.
        adapter.setNewData(LitePal.order("testDateTime desc").find(TestResult::class.java))
    }

    override fun getLayoutRes(): Int = R.layout.activity_record
}
