/*
 * Shows country names in a RecyclerView and filters them by a typed keyword. countries keeps the
 * full list and countriesFiltered holds what is shown; the Filter builds a new list from countries
 * and swaps it into countriesFiltered before telling the view to redraw. Item count, binding and
 * clicks all read countriesFiltered, so positions always refer to the list as it was last
 * filtered.
 */
package ru.lanrafen.android.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import androidx.recyclerview.widget.RecyclerView
import com.hitechrush.jaxarush.R
import kotlinx.android.synthetic.main.item_country.view.*
import ru.lanrafen.android.extensions2.inflate as inflate2

class CountryAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>, Filterable {
    /**
     * Set by the list constructor; the no-argument constructor leaves both lists unassigned until
     * something writes them.
     */
    private lateinit var countries: List<String>
    private lateinit var countriesFiltered: List<String>
    private lateinit var listener: (String) -> Unit

    constructor()

    constructor(countries: List<String>) : this() {
        this.countries = countries
        countriesFiltered = countries
    }

    fun setListener(listener: (String) -> Unit) {
        this.listener = listener
    }

    override fun getItemCount(): Int = countriesFiltered.size

    /**
     * The id comes from the name's hash, so two equal names get the same id.
     */
    override fun getItemId(position: Int): Long = countriesFiltered[position].hashCode().toLong()

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(charSequence: CharSequence): FilterResults {
                val keyword = charSequence.toString()
                // An empty keyword gives back the whole list. Otherwise the match is a substring
                // test that ignores case, so "ru" keeps both "Russia" and "Peru".
                val filtered: List<String> =
                        if (keyword.isEmpty()) {
                            countries
                        } else {
                            countries.filter { it.contains(keyword, ignoreCase = true) }
                        }

                return FilterResults().apply { values = filtered }
            }

            override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
                // The list is replaced before the redraw, so rows bound by notifyDataSetChanged
                // already see the filtered result.
                countriesFiltered = filterResults.values as List<String>
                notifyDataSetChanged()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CountryViewHolder {
        return CountryViewHolder(parent.inflate2(R.layout.item_country))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as CountryViewHolder).bind(countriesFiltered[position])
    }

    inner class CountryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(country: String) {
            itemView.countryName.text = country
            // The position is looked up in countriesFiltered when the click happens, so a filter
            // applied after binding still gives the name now in that row; NO_POSITION clicks are
            // ignored.
            itemView.setOnClickListener {
                val position = adapterPosition

                if (position != RecyclerView.NO_POSITION) {
                    listener.invoke(countriesFiltered[position])
                }
            }
        }
    }
}
