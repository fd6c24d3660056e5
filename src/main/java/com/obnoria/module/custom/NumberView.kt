/*
 * Quantity stepper built from an inflated layout: a minus button, a number field and a plus
 * button, sized from two dp attributes. Button clicks and typed text both update currentNum, which
 * is kept under an optional upper bound set through maxNum. Clicks also report the new value
 * through the OnCallback listener, but typing does not. The lateinit views are assigned and the
 * listeners wired only in the two-argument constructor.
 */
package com.obnoria.module.custom

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import com.blankj.utilcode.util.SizeUtils
import com.obnoria.module.R
import com.obnoria.module.callback.OnCallback

class NumberView : LinearLayout {
    val defColor = Color.parseColor("#333333")

    lateinit var linTitleRoot: LinearLayout
    lateinit var btnReduce: LinearLayout
    lateinit var btnPlus: LinearLayout
    lateinit var imgPlus: ImageView
    lateinit var imgReduce: ImageView
    lateinit var editNum: EditText

    private var onUpdateNumListener: OnCallback<in Int>? = null
    /**
     * OnCallback<in Int> also accepts a callback typed on a supertype such as Number or Any.
     */
    fun setOnUpdateNumListener(onUpdateNumListener: OnCallback<in Int>?) { this.onUpdateNumListener = onUpdateNumListener }
    val defSize = 17f
    val rightSize = 14f
    val rightColor = Color.parseColor("#666666")
    var currentNum = 1
    /**
     * -1 means no upper bound; the plus click and the text watcher only clamp when max is 0 or
     * more.
     */
    private var max = -1

    fun setEnable(isEnable: Boolean) {
        btnPlus.setEnabled(isEnable)
        btnReduce.setEnabled(isEnable)
        editNum.isEnabled = isEnable
    }

    fun edit(content: String) {
        editNum.setText(content)
    }

    constructor(context: Context, attr:AttributeSet) : super(context, attr) {
        val typedArray = context.obtainStyledAttributes(attr, R.styleable.NumberView)
        // Both attributes are read as dp integers defaulting to 30 and converted to pixels.
        val height = SizeUtils.dp2px(typedArray.getInt(R.styleable.NumberView_mHeight, 30).toFloat())
        var width = SizeUtils.dp2px(typedArray.getInt(R.styleable.NumberView_mWidth, 30).toFloat())
        typedArray.recycle()

        // Inflated without attaching so its layout params can be set first; it is added at the
        // end.
        val view: View = LayoutInflater.from(context).inflate(R.layout.activity_number_view, this, false)
        linTitleRoot = view.findViewById(R.id.linTitleRoot)
        btnReduce = view.findViewById(R.id.btnReduce)
        btnPlus = view.findViewById(R.id.btnPlus)
        imgPlus = view.findViewById(R.id.imgPlus)
        imgReduce = view.findViewById(R.id.imgReduce)
        editNum = view.findViewById(R.id.editNum)

        // Sizes of zero or less fall back to 100 dp wide and 30 dp tall; both buttons are squares
        // with the resolved height as their side.
        if (width<=0) width = SizeUtils.dp2px(100f)
        val w = if (height <= 0) SizeUtils.dp2px(30f) else height
        val paramsBg = LinearLayout.LayoutParams(width, w)

        view.layoutParams = paramsBg

        val params = LinearLayout.LayoutParams(if (height <= 0) SizeUtils.dp2px(30f) else height, if (height <= 0) SizeUtils.dp2px(30f) else height)
        btnReduce.layoutParams = params

        val paramsRight = LinearLayout.LayoutParams(if (height <= 0) SizeUtils.dp2px(30f) else height, if (height <= 0) SizeUtils.dp2px(30f) else height)
        btnPlus.layoutParams = paramsRight

        // With max 5 and currentNum 5 the click returns early; otherwise it increments, notifies,
        // then writes the field, which runs afterTextChanged.
        btnPlus.setOnClickListener {
            if (max >= 0) {
                if (currentNum >= max) {
                    return@setOnClickListener
                }
            }
            currentNum++
            onUpdateNumListener?.callback(currentNum)
            editNum.setText(String.format("%d", currentNum))
        }
        // From 1 this gives 0, reports 0, and writes "0", which the text watcher turns back into
        // 1, so currentNum ends at 1.
        btnReduce.setOnClickListener {
            if (currentNum >= 1) {
                currentNum--
            }
            onUpdateNumListener?.callback(currentNum)
            editNum.setText(String.format("%d", currentNum))
        }
        // A blank field is refilled with 1 when focus leaves it.
        editNum.onFocusChangeListener = OnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                var tem = editNum.text.toString()
                if (TextUtils.isEmpty(tem.trim())) {
                    tem = 1.toString()
                    editNum.setText(tem)
                }
            }
        }
        editNum.addTextChangedListener(object :TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Blank text sets currentNum to 1; text above max is rewritten to max, and that
            // rewrite re-enters this method to store it, e.g. max 10 and typed 25 gives text 10
            // and currentNum 10.
            override fun afterTextChanged(s: Editable?) {
                val tem = s.toString().trim()
                if (!TextUtils.isEmpty(tem)) {
                    val num = tem.toInt()
                    if (tem == "0") {
                        // 数量为0时重置为1
                        editNum.setText(1.toString())
                        return
                    }

                    if (max >= 0 && num > max) {
                        editNum.setText(max.toString())
                    } else {
                        currentNum = num
                    }
                } else {
                    currentNum = 1
                }
            }
        })
        addView(view)
    }

    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int) : super(context, attributeSet, defStyleAttr)
    constructor(context: Context) : super(context)

    // 设置最大值
    fun maxNum(num: Int) {
        // A currentNum already above the new bound stays as it is until the next plus click or
        // edit.
        max = num
    }
}
