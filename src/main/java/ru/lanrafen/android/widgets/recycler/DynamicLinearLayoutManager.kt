/*
 * Extends LinearLayoutManager so that, when there are items, it measures every item through the
 * recycler. Item sizes are summed along the orientation, and the cross-axis size is taken from
 * item 0. An EXACTLY spec then overrides that dimension. The childDimensions buffer is filled by
 * measureFirstItem and read straight after each call.
 */
package ru.lanrafen.android.widgets.recycler

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class DynamicLinearLayoutManager(context: Context) : LinearLayoutManager(context) {

  // Sizes the list from the measured item sizes unless the spec is exact.
  override fun onMeasure(
    recycler: RecyclerView.Recycler,
    state: RecyclerView.State,
    widthSpec: Int,
    heightSpec: Int
  ) {
    // With zero items the default LinearLayoutManager measure is used.
    val itemsCount = state.itemCount
    if (itemsCount > 0) {
      val widthMode = View.MeasureSpec.getMode(widthSpec)
      val heightMode = View.MeasureSpec.getMode(heightSpec)
      val widthSize = View.MeasureSpec.getSize(widthSpec)
      val heightSize = View.MeasureSpec.getSize(heightSpec)

      var width = 0
      var height = 0

      (0 until itemCount).forEach {
        measureFirstItem(
          recycler,
          it,
          View.MeasureSpec.makeMeasureSpec(it, View.MeasureSpec.UNSPECIFIED),
          View.MeasureSpec.makeMeasureSpec(it, View.MeasureSpec.UNSPECIFIED),
          childDimensions
        )
        // Example, horizontal: items 100, 120 and 80 px wide, with item 0 50 px high, give 300x50.
        // Vertical mirrors this.
        if (orientation == RecyclerView.HORIZONTAL) {
          width += childDimensions[0]
          if (it == 0) height = childDimensions[1]
        } else {
          height += childDimensions[1]
          if (it == 0) width = childDimensions[0]
        }
      }
      // AT_MOST and UNSPECIFIED keep the summed size, even when it is larger than widthSize.
      when (widthMode) {
        View.MeasureSpec.EXACTLY -> width = widthSize
        else -> {
        }
      }
      when (heightMode) {
        View.MeasureSpec.EXACTLY -> height = heightSize
        else -> {
        }
      }

      setMeasuredDimension(width, height)
    } else {
      super.onMeasure(recycler, state, widthSpec, heightSpec)
    }
  }

  /**
   * A reused [width, height] pair that each measureFirstItem call overwrites.
   */
  private val childDimensions = IntArray(2)

  private fun measureFirstItem(
    recycler: RecyclerView.Recycler,
    position: Int,
    widthSpec: Int,
    heightSpec: Int,
    measuredDimension: IntArray
  ) {
    val view = recycler.getViewForPosition(position)
    val p = view.layoutParams as RecyclerView.LayoutParams
    // The RecyclerView's padding is taken out of the space offered to the child.
    val childWidthSpec = ViewGroup.getChildMeasureSpec(
      widthSpec, paddingLeft + paddingRight, p.width
    )
    val childHeightSpec = ViewGroup.getChildMeasureSpec(
      heightSpec, paddingTop + paddingBottom, p.height
    )
    view.measure(childWidthSpec, childHeightSpec)
    // Margins are included so that the sums cover the spacing between items.
    measuredDimension[0] = view.measuredWidth + p.leftMargin + p.rightMargin
    measuredDimension[1] = view.measuredHeight + p.bottomMargin + p.topMargin
    // The measured view goes back to the pool so layout can reuse it.
    recycler.recycleView(view)
  }

}
