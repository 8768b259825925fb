// Stand-in for NumberPickerView (cn.carbswang.android:NumberPickerView), which no registry here
// serves. Only the members the app calls: it keeps the picked index, answers it as the value (the
// values start at 0) and tells the listener when it changes. It draws nothing and takes no touches.
package cn.carbswang.android.numberpickerview.library

import android.content.Context
import android.util.AttributeSet
import android.view.View

class NumberPickerView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    fun interface OnValueChangeListener {
        fun onValueChange(picker: NumberPickerView, oldVal: Int, newVal: Int)
    }

    private var listener: OnValueChangeListener? = null

    var pickedIndexRelativeToRaw: Int = 0
        set(index) {
            val oldIndex = field
            field = index
            if (oldIndex != index) listener?.onValueChange(this, oldIndex, index)
        }

    val value: Int
        get() = pickedIndexRelativeToRaw

    fun setOnValueChangedListener(listener: OnValueChangeListener) {
        this.listener = listener
    }
}
