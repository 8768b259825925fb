/*
 * Shows a fixed list of LanguageItem rows, each inflated from the caller's layout and filled with
 * the item's country and flag drawable. A tap looks up the item at the holder's current position
 * and passes it to the listener set through setListener.
 */
package ru.lanrafen.android.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.hitechrush.jaxarush.R
import ru.lanrafen.android.extensions2.inflate as inflate2
import ru.lanrafen.android.domain.entity.settings.LanguageItem

internal class LanguageAdapter(private val languages: List<LanguageItem>, private val layoutId: Int) :
	RecyclerView.Adapter<ViewHolder>() {

	/**
	 * lateinit, so a tap before setListener has been called throws instead of being ignored.
	 */
	private lateinit var listener: (LanguageItem) -> Unit

	fun setListener(l: (LanguageItem) -> Unit) {
		this.listener = l
	}

	override fun getItemCount(): Int =
		languages.size

	override fun onBindViewHolder(holder: ViewHolder, position: Int) {
		(holder as LanguageViewHolder).bind(languages[position])
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
		LanguageViewHolder(parent.inflate2(layoutId))

	inner class LanguageViewHolder(view: View) : ViewHolder(view) {

		private val context: Context = view.context

		fun bind(languageItem: LanguageItem) {
			with(itemView) {
				findViewById<TextView>(R.id.languageTitle).text = languageItem.country
				findViewById<ImageView>(R.id.languageImage).setImageDrawable(
					ContextCompat.getDrawable(this@LanguageViewHolder.context, languageItem.flag)
				)

				setOnClickListener {
					// -1 means the holder has no current position, for example while it is being
					// removed, so the tap is dropped.
					adapterPosition.takeIf { it != -1 }?.also {
						listener.invoke(languages[it])
					}
				}
			}
		}
	}
}
