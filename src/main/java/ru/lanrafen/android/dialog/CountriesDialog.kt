/*
 * Shows a searchable list of country names from a string resource, sorted for the device locale,
 * and reports the tapped name to an EditDialog.EditListener before closing. The view is inflated
 * first, then setupCountries wires the adapter, list and search box. Without a listener set
 * through setListener, a tap only closes the dialog.
 */
package ru.lanrafen.android.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hitechrush.jaxarush.R
import ru.lanrafen.android.ViewIds
import ru.lanrafen.android.adapter.CountryAdapter
import ru.lanrafen.android.extensions2.addDivider
import ru.lanrafen.android.widgets.search.AppSearchView
import java.text.Collator
import java.util.Locale

class CountriesDialog: DialogFragment() {

    private lateinit var countriesAdapter: CountryAdapter

    private var listener: EditDialog.EditListener? = null

    companion object {
        fun newInstance(): CountriesDialog = CountriesDialog()
    }

    fun setListener(l: EditDialog.EditListener) {
        listener = l
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.dialog_countries, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupCountries()
    }

    private fun setupCountries() {
        // Collator orders the names by the default locale's rules rather than by character code.
        val countries = resources.getStringArray(R.array.countries).toMutableList().sortedWith(Collator.getInstance(Locale.getDefault()))

        countriesAdapter = CountryAdapter(countries).apply {
            // Stable ids are set before the adapter is attached, since RecyclerView rejects this
            // change once the adapter has observers.
            setHasStableIds(true)
        }
        countriesAdapter.setListener { country ->
            listener?.onFieldChanged("FIELD_EDIT_COUNTRY", country)
            dismiss()
        }

        with(requireView().findViewById<RecyclerView>(ViewIds.recyclerView)) {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            adapter = countriesAdapter
            addDivider()
        }
        // Each text change passes the query to the adapter's filter; the sorted source list is not
        // changed here.
        requireView().findViewById<AppSearchView>(ViewIds.searchView).setOnTextChangedListener { text ->
            countriesAdapter.filter.filter(text)
        }
    }
}
