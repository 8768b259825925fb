/*
 * Lists purchasable products in a RecyclerView and lets the user pick one. setProducts replaces
 * the list, and a click on any row goes through selectProduct, which makes that product the only
 * selected one, reports it to productOnClick and rebinds all rows. getItemViewType gives a
 * recommended product that is selected its own type and layout, so selecting a row can swap its
 * holder class. Both holders fill their text from formatWeeklyPrice, getProductPeriod and
 * formatPrice, which choose the period text and week count by matching productId against three
 * fixed ids.
 */
package ru.lanrafen.android.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat.getColor
import androidx.core.content.ContextCompat.getDrawable
import androidx.core.view.forEach
import androidx.recyclerview.widget.RecyclerView

import com.hitechrush.jaxarush.R

import java.util.Locale

import ru.lanrafen.android.ViewIds
import ru.lanrafen.android.domain.entity.billing.Product
import ru.lanrafen.android.extensions2.inflate
import ru.lanrafen.android.ui.billing.BillingFormat

/**
 * Адаптер для отображения списка покупок
 *
 * @property productOnClick действие, когда нажимают на продукт
 */
class ProductAdapter(
        private val productOnClick: (Product) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The Product objects are the caller's own; selectProduct writes isSelected directly on them.
     */
    private val products = mutableListOf<Product>()

    /**
     * Выбираем продукт по нажатому элементу
     *
     * меняем состояние
     * вызываем действие - productOnClick
     */
    private fun selectProduct(position: Int) {
        // Clearing every flag first keeps at most one product selected; because the clicked
        // product was just cleared, the toggle below always ends at true, so clicking an already
        // selected row keeps it selected.
        products.forEach { it.isSelected = false }
        products[position].apply {
            isSelected = !isSelected
            // The callback runs before the refresh and receives the product already marked as
            // selected.
            productOnClick(this)
        }
        // A full refresh is needed so the previously selected row loses its styling and the view
        // types of both changed rows are recomputed.
        notifyDataSetChanged()
    }

    /**
     * Заполняем список продуктов
     */
    fun setProducts(products: List<Product>) {
        this.products.clear()
        // Selection flags come in with the products as they are; nothing here resets them.
        this.products.addAll(products)
        notifyDataSetChanged()
    }

    override fun getItemCount() = products.size

    /**
     * если рекомендуемый продукт выбран, то вернём для него код 1
     * во всех других случаях - возвращаем 0
     */
    override fun getItemViewType(position: Int) = products[position].run {
        // A recommended product that is not selected gets type 0 and the common layout, like any
        // other product.
        when (isRecommended && isSelected) {
            true -> 1
            else -> 0
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ProductViewHolder) {
            holder.bind(products[position])
        } else if (holder is RecommendedProductViewHolder) {
            holder.bind(products[position])
        }
    }

    /**
     * Забираем вью холдер в зависимости выбранного продукта
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        // The codes must match getItemViewType: 1 gives the recommended selected layout, and any
        // other value gives the common layout.
        1 -> RecommendedProductViewHolder(parent.inflate(R.layout.item_product_recommend_selected))
        else -> ProductViewHolder(parent.inflate(R.layout.item_product))
    }

    /**
     * Общий холдер
     */
    inner class ProductViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(product: Product) = with(itemView) {
            // Inside with(itemView) this reads the item view's context.
            val context = context

            val selected = product.isSelected
            // Both branches set the background, text colors and divider, so a recycled holder
            // never keeps the look of the product it showed before.
            if (selected) {
                val backgroundId = ViewIds.productBackground
                val backgroundRes = R.drawable.bg_card_product_selected
                itemView.findViewById<LinearLayout>(backgroundId)
                        .background = getDrawable(context, backgroundRes)

                val containerId = ViewIds.productBackground
                // forEach visits only the direct children of this layout, and only those that are
                // TextViews are recolored, so nested text keeps its color.
                itemView.findViewById<LinearLayout>(containerId)
                        .forEach { view ->
                            if (view is TextView) {
                                val textColorRes = R.color.item_product_selected
                                view.setTextColor(getColor(context, textColorRes))
                            }
                        }

                itemView.findViewById<View>(ViewIds.productDivider)
                        .setBackgroundColor(
                                getColor(
                                        context, R.color.item_product_divider_selected
                                )
                        )
            } else {
                itemView.findViewById<LinearLayout>(ViewIds.productBackground)
                        .background = getDrawable(
                    context, R.drawable.bg_card_product
                )

                itemView.findViewById<LinearLayout>(ViewIds.productBackground)
                        .forEach { view ->
                            if (view is TextView) {
                                view.setTextColor(
                                        getColor(
                                                context, R.color.item_product_unselected
                                        )
                                )
                            }
                        }

                itemView.findViewById<View>(ViewIds.productDivider)
                        .setBackgroundColor(
                                getColor(
                                        context, R.color.item_product_divider
                                )
                        )
            }

            itemView.findViewById<TextView>(ViewIds.productWeekPrice).text = formatWeeklyPrice(context, product)

            // The first value goes to the title and the second to the description, e.g. a
            // three-month product shows "3" and the month string.
            val productPeriod = getProductPeriod(context, product)

            itemView.findViewById<TextView>(ViewIds.productTitle).text = productPeriod.first

            itemView.findViewById<TextView>(ViewIds.productDesc).text = productPeriod.second

            itemView.findViewById<TextView>(ViewIds.productPrice).text = formatPrice(
                    context, product
            )

            // adapterPosition is read at click time and is NO_POSITION while the item is being
            // removed or the data is pending layout; the check keeps selectProduct from indexing
            // with -1.
            setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    selectProduct(adapterPosition)
                }
            }
        }
    }

    /**
     * Холдер для рекоммендуемого продукта
     */
    inner class RecommendedProductViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Sets only texts and the click listener, with no background or color changes, so this
         * holder's look comes from its layout alone.
         */
        fun bind(product: Product) = with(itemView) {
            itemView.findViewById<TextView>(ViewIds.recommendProductWeekPrice).text = formatWeeklyPrice(context, product)

            val productPeriod = getProductPeriod(context, product)

            itemView.findViewById<TextView>(ViewIds.recommendProductTitle).text = productPeriod.first

            itemView.findViewById<TextView>(ViewIds.recommendProductDesc).text = productPeriod.second

            itemView.findViewById<TextView>(ViewIds.recommendProductPrice).text = formatPrice(
                    context, product
            )

            setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    selectProduct(adapterPosition)
                }
            }
        }
    }

    /**
     * Функции для форматирования цены
     */
    fun formatPrice(context: Context, product: Product): String {
        // Ids other than the three listed get an empty period, so the text ends in "/ " with
        // nothing after it.
        val period = when (product.productId) {
            "android_year_product" -> context.getString(R.string.product_per_year)
            "android_month_3_product" -> context.getString(R.string.product_per_three_month)
            "android_month_product" -> context.getString(R.string.product_per_one_month)
            else -> ""
        }
        // "%.0f" rounds to a whole number, e.g. priceInCoin 299.5 prints "300", and digits follow
        // the default locale.
        return String.format(
                Locale.getDefault(), "%.0f %s / %s",
                product.priceInCoin,
                BillingFormat.getCurrencySymbol(product.priceCurrencyCode),
                period
        )
    }

    /**
     * Форматирование цены по неделям
     */
    fun formatWeeklyPrice(context: Context, product: Product): String {
        // These are the week counts for each period, e.g. 52.1429 for a year, close to 365 / 7;
        // ids not listed pass 0.0 to getPriceInCoinPerWeek.
        val weekCount = when (product.productId) {
            "android_year_product" -> 52.1429
            "android_month_3_product" -> 13.0357
            "android_month_product" -> 4.34524
            else -> 0.0
        }
        // Same layout as formatPrice, with the localized week word as the unit.
        return String.format(
                Locale.getDefault(), "%.0f %s / %s",
                product.getPriceInCoinPerWeek(weekCount),
                BillingFormat.getCurrencySymbol(product.priceCurrencyCode),
                context.getString(R.string.product_week)
        )
    }

    /**
     * Формирование текста продукта
     *
     * Например, `3 месяца`
     */
    fun getProductPeriod(context: Context, product: Product): Pair<String, String> {
        // The one-month and three-month products share the product_month string and differ only in
        // the count, while other ids give two empty strings, leaving the title and description
        // blank.
        return when (product.productId) {
            "android_year_product" -> Pair("1", context.getString(R.string.product_year))
            "android_month_product" -> Pair("1", context.getString(R.string.product_month))
            "android_month_3_product" -> Pair("3", context.getString(R.string.product_month))
            else -> Pair("", "")
        }
    }
}
