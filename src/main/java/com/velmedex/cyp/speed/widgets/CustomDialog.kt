/*
 * A title-less dialog fragment whose title text comes from the "content" argument and whose two
 * buttons report to a listener and then close it. newInstance packs the text into arguments,
 * show() displays the fragment and stores the listener, and onStart sizes the window once it
 * exists. The listener lives only in this field, so a recreated instance has none and taps just
 * dismiss it.
 */
package com.velmedex.cyp.speed.widgets

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentTransaction
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.velmedex.cyp.speed.R

class CustomDialog : DialogFragment(), View.OnClickListener {

    private var listener: DialogButtonClickedListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.bran_online_supervise_dialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_custom, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // view is non-null here because onCreateView has already returned the inflated layout.
        this.view!!.findViewById<TextView>(R.id.btnCancel).setOnClickListener(this)
        this.view!!.findViewById<TextView>(R.id.btnCommand).setOnClickListener(this)

        // A missing or null "content" leaves the layout's own title text in place.
        val content = arguments?.getString("content", null)
        content?.let {
            this.view!!.findViewById<TextView>(R.id.tvTitle).text = it
        }
    }

    override fun onStart() {
        super.onStart()
        if (dialog != null) {
            val outMetrics = DisplayMetrics()
            activity!!.windowManager.defaultDisplay.getMetrics(outMetrics)

            val window = dialog!!.window

            // Width is 80% of the screen, e.g. 1080 px gives 864 px; height wraps the content.
            window!!.setLayout((outMetrics.widthPixels * 0.8).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    fun show(fm: FragmentManager?, listener: DialogButtonClickedListener) {
        fm?.beginTransaction()
            ?.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        super.show(fm, "")

        // Taps can only arrive once the view is shown, so setting the listener after super.show
        // still precedes any click.
        this.listener = listener
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnCancel -> {
                listener?.onLeftButtonClick("")
            }

            R.id.btnCommand -> {
                listener?.onRightButtonClick("")
            }
        }

        // Any click, whatever its id, closes the dialog after notifying the listener.
        dismiss()
    }

    /**
     * The left callback fires for btnCancel and the right for btnCommand, each with an empty
     * string.
     */
    interface DialogButtonClickedListener {
        fun onLeftButtonClick(any: Any?)
        fun onRightButtonClick(any: Any?)
    }

    companion object {
        fun newInstance(str: String?): CustomDialog {
            val dialog = CustomDialog()
            val bundle = Bundle()
            bundle.putString("content", str)
            dialog.arguments = bundle
            return dialog
        }
    }

}
