/*
 * Binds each saved TestResult to one row of the history list: network-type icon, name, formatted
 * time, delay and the two transfer sizes, with delay, download and upload each coloured by tier.
 */
package com.velmedex.cyp.speed.adapter

import android.graphics.Color
import com.velmedex.cyp.speed.R
import com.velmedex.cyp.speed.domain.TestResult
import com.velmedex.cyp.speed.utils.sizeFormat
import com.velmedex.cyp.speed.utils.timeFormat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class RecordAdapter : BaseQuickAdapter<TestResult, BaseViewHolder>(R.layout.item_record) {

    /**
     * A null item throws at the !!, and a null helper skips all updates. Sizes reach sizeFormat as
     * whole kilobytes. The speed tiers use integer division: 1,048,576 downloaded bytes give 1024,
     * then 1024/128 = 8, which is the middle tier.
     */
    override fun convert(helper: BaseViewHolder?, item: TestResult?) {
        helper?.setImageResource(R.id.imgNetType, if (item!!.netType == 1) R.mipmap.record_wifi else R.mipmap.main_mobile)
            ?.setText(R.id.tvNetName, item.netName)
            ?.setText(R.id.tvTestTime, timeFormat(item.testDateTime))
            ?.setText(R.id.tvDelay, "${item.delay}ms")
            ?.setText(R.id.tvDownload, sizeFormat(item.download / 1024))
            ?.setText(R.id.tvUpload, sizeFormat(item.upload / 1024))
            ?.setTextColor(
                R.id.tvDelay, when {
                    // Delay tiers run opposite to the speed ones: 100 ms or less gets the colour
                    // that speeds get only above their top bound.
                    item.delay <= 100 -> Color.parseColor("#09D592") //绿
                    item.delay <= 200 -> Color.parseColor("#FF8610") //橙
                    else -> Color.parseColor("#FE345A")//红
                }
            )
            ?.setTextColor(
                R.id.tvDownload,
                when {
                    ((item.download / 1024) / 128) <= 4 -> Color.parseColor("#FE345A") //红
                    ((item.download / 1024) / 128) <= 8 -> Color.parseColor("#FF8610") //橙
                    else -> Color.parseColor("#09D592")//绿
                }
            )
            ?.setTextColor(
                R.id.tvUpload,
                when {
                    ((item.upload / 1024) / 128) <= 2 -> Color.parseColor("#FE345A") //红
                    ((item.upload / 1024) / 128) <= 10 -> Color.parseColor("#FF8610") //橙
                    else -> Color.parseColor("#09D592")//绿
                }
            )
    }

}
