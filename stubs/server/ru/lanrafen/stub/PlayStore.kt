/*
 * Stand-in for the Play Store's billing service on the test device (the store is not rebuilt). A device has none
 * until a test calls install(); it then answers the billing library (billing 4.0.0, served) through the library's
 * service interface, sells the products of the seed (stubs/data/services.json), owns nothing, and a purchase happens
 * only when the test itself calls buy(). Its answers are picked by the arguments the library sends, not by method.
 */
package ru.lanrafen.stub

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.Bundle
import com.google.android.gms.internal.play_billing.zzd
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class PlayStore private constructor(private val server: StubServer) : zzd {
    private val binder = Binder().also { it.attachInterface(this, "com.android.vending.billing.IInAppBillingService") }
    /** Purchases the store made and that are not consumed yet: token to purchase data. */
    val owned = mutableMapOf<String, String>()

    @Suppress("UNCHECKED_CAST")
    private val products get() = server.seed["products"] as List<Map<String, Any?>>

    private fun details(sku: String) = products.first { it["productId"] == sku }.let {
        JSONObject(mapOf("productId" to sku, "type" to "inapp", "title" to it["title"], "description" to it["title"],
            "price" to "%.2f %s".format((it["priceMicros"] as Double) / 1e6, it["currency"]),
            "price_amount_micros" to (it["priceMicros"] as Double).toLong(), "price_currency_code" to it["currency"])).toString()
    }

    /** An int answer: consumes an owned purchase token, says billing is supported, or that the item is not owned. */
    private fun answerInt(vararg args: Any?): Int = synchronized(this) {
        // Any call that carries no store token gets 0 (OK) whatever API version or product type it
        // names, so billing always reads as supported here; the real Play Store service checks
        // both and can answer otherwise.
        val token = args.filterIsInstance<String>().firstOrNull { it.startsWith(TOKEN) } ?: return 0
        if (owned.remove(token) != null) 0 else ITEM_NOT_OWNED
    }

    /** A bundle answer: SKU details for an ITEM_ID_LIST, a buy intent for a product, a consumption for a token; always the owned purchases. */
    private fun answer(vararg args: Any?): Bundle = synchronized(this) {
        val strings = args.filterIsInstance<String>()
        val result = Bundle()
        result.putInt("RESPONSE_CODE", answerInt(*args))
        // Details come back for every known product id and are always typed inapp, whatever type
        // the call asked for; the real store answers a subs query only with subscriptions.
        args.filterIsInstance<Bundle>().mapNotNull { it.getStringArrayList("ITEM_ID_LIST") }.firstOrNull()?.let { skus ->
            result.putStringArrayList("DETAILS_LIST", ArrayList(skus.filter { sku -> products.any { it["productId"] == sku } }.map { details(it) }))
        }
        if (strings.any { s -> products.any { it["productId"] == s } }) {
            val app = RuntimeEnvironment.getApplication()
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE))
        }
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", ArrayList(owned.values.map { JSONObject(it).getString("productId") }))
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", ArrayList(owned.values))
        // Each signature is an empty string, whereas the real Play Store signs every purchase's
        // data.
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", ArrayList(owned.values.map { "" }))
        result
    }

    /**
     * The store's answer to a purchase flow: [sku] is bought, and the purchase reaches the app as the library's billing
     * activity hands it on. The stand-in server learns of the purchase, as Google's server would, unless [toServer] is false.
     */
    fun buy(sku: String, toServer: Boolean = true): String {
        val app = RuntimeEnvironment.getApplication()
        val token = TOKEN + (owned.size + 1) + System.nanoTime()
        val data = JSONObject(mapOf("orderId" to "GPA.$token", "packageName" to app.packageName, "productId" to sku,
            "purchaseTime" to System.currentTimeMillis(), "purchaseState" to 0, "purchaseToken" to token, "acknowledged" to false)).toString()
        synchronized(this) { owned[token] = data }
        if (toServer) synchronized(server) { server.services.storePurchases[token] = sku }
        app.sendBroadcast(Intent("com.android.vending.billing.PURCHASES_UPDATED").putExtra("RESPONSE_CODE", 0)
            .putStringArrayListExtra("INAPP_PURCHASE_DATA_LIST", arrayListOf(data))
            .putStringArrayListExtra("INAPP_DATA_SIGNATURE_LIST", arrayListOf("")))
        return token
    }

    override fun asBinder() = binder
    override fun zza(p0: Int, p1: String?, p2: String?) = answerInt(p2)
    override fun zzb(p0: Int, p1: String?, p2: String?) = answerInt(p2)
    override fun zzc(p0: Int, p1: String?, p2: String?, p3: Bundle?) = answerInt(p2)
    override fun zzd(p0: Int, p1: String?, p2: String?, p3: Bundle?) = answer(p2, p3)
    override fun zze(p0: Int, p1: String?, p2: String?, p3: Bundle?) = answer(p2, p3)
    override fun zzf(p0: Int, p1: String?, p2: String?, p3: String?, p4: String?) = answer(p2, p3, p4)
    override fun zzg(p0: Int, p1: String?, p2: String?, p3: String?, p4: String?, p5: Bundle?) = answer(p2, p3, p4, p5)
    override fun zzh(p0: Int, p1: String?, p2: String?, p3: String?, p4: Bundle?) = answer(p2, p3, p4)
    override fun zzi(p0: Int, p1: String?, p2: String?, p3: String?) = answer(p2, p3)
    override fun zzj(p0: Int, p1: String?, p2: String?, p3: String?, p4: Bundle?) = answer(p2, p3, p4)
    override fun zzk(p0: Int, p1: String?, p2: String?, p3: Bundle?) = answer(p2, p3)
    override fun zzl(p0: Int, p1: String?, p2: String?, p3: Bundle?, p4: Bundle?) = answer(p2, p3, p4)
    override fun zzm(p0: Int, p1: String?, p2: String?, p3: String?, p4: Bundle?) = answer(p2, p3, p4)

    companion object {
        private const val TOKEN = "store-token-"
        private const val ITEM_NOT_OWNED = 8

        /** Puts the store on the device: the billing library finds its service and binds to it. */
        fun install(server: StubServer): PlayStore = PlayStore(server).also { store ->
            val app = RuntimeEnvironment.getApplication()
            val component = ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService")
            shadowOf(app.packageManager).addServiceIfNotPresent(component)
            shadowOf(app.packageManager).addIntentFilterForService(component, IntentFilter("com.android.vending.billing.InAppBillingService.BIND"))
            shadowOf(app).setComponentNameAndServiceForBindService(component, store.binder)
        }
    }
}
