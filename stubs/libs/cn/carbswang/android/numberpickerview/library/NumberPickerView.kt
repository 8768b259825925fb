// Stand-in for NumberPickerView (cn.carbswang.android:NumberPickerView), which no registry here
// serves. Only the members the app calls: it keeps the picked index, answers it as the value (the
// values start at 0), shows that value as text and tells the listener when it changes. The app
// sets no display values, so the number itself is shown. It takes no touches.
package cn.carbswang.android.numberpickerview.library

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

class NumberPickerView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {

    fun interface OnValueChangeListener {
        fun onValueChange(picker: NumberPickerView, oldVal: Int, newVal: Int)
    }

    private var listener: OnValueChangeListener? = null

    var pickedIndexRelativeToRaw: Int = 0
        set(index) {
            val oldIndex = field
            field = index
            text = index.toString()
            if (oldIndex != index) listener?.onValueChange(this, oldIndex, index)
        }

    val value: Int
        get() = pickedIndexRelativeToRaw

    init {
        gravity = Gravity.CENTER
        textSize = 24f
        text = "0"
    }

    fun setOnValueChangedListener(listener: OnValueChangeListener) {
        this.listener = listener
    }
}
