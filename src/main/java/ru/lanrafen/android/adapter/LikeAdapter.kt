/*
 * Shows an appendable list of LikeItem rows, each with a string-resource title and a
 * background-resource icon. Rows whose status is empty stay in the list and keep their position,
 * but are hidden and made unclickable. Other rows forward taps to the listener, which must be set
 * before the first tap.
 */
package ru.lanrafen.android.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.hitechrush.jaxarush.R
import kotlinx.android.synthetic.main.item_like.view.*
import ru.lanrafen.android.extensions2.inflate as inflate2
import ru.lanrafen.android.extensions2.invisible
import ru.lanrafen.android.extensions2.visible
import ru.lanrafen.android.domain.entity.additional.LikeItem

internal class LikeAdapter : RecyclerView.Adapter<LikeAdapter.LikeViewHolder>() {
	private var likeItems: MutableList<LikeItem> = arrayListOf()
	private lateinit var listener: (LikeItem) -> Unit

	override fun getItemCount(): Int = likeItems.size

	fun addLikeItems(likeItems: List<LikeItem>) {
		// Appends to what is already shown; the full refresh then redraws every row.
		this.likeItems.addAll(likeItems)

		notifyDataSetChanged()
	}

	fun setListener(l: (LikeItem) -> Unit) {
		this.listener = l
	}

	override fun onBindViewHolder(holder: LikeViewHolder, position: Int) {
		holder.bind(likeItems[position])
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LikeViewHolder =
		LikeViewHolder(parent.inflate2(R.layout.item_like))

	inner class LikeViewHolder(view: View) : RecyclerView.ViewHolder(view) {

		private val context: Context = view.context

		fun bind(likeItem: LikeItem) {
			// if status on - show item
			itemView.run {
				if (likeItem.status.isNotEmpty()) {
					// A reused holder may have been hidden by an earlier empty-status bind, so
					// visibility is restored here.
					visible()

					itemLikeDesc.text = this@LikeViewHolder.context.getString(likeItem.title)
					itemLikeIcon.setBackgroundResource(likeItem.icon)

					setOnClickListener {
						adapterPosition.takeIf { it != -1 }?.also {
							listener.invoke(likeItems[it])
						}
					}
				} else {
					invisible()
					// Clears the listener left by an earlier bind so the hidden row cannot fire.
					setOnClickListener(null)
				}
			}
		}
	}
}
