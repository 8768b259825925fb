package ru.lanrafen.android.ui.billing

/**
 * Formatting of store prices for the billing screen.
 */
object BillingFormat {

    /**
     * The symbol of an ISO 4217 currency code in the default locale, e.g. "$" for "USD".
     */
    fun getCurrencySymbol(code: String): String = java.util.Currency.getInstance(code).symbol
}
