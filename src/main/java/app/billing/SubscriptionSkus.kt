package app.billing

import java.util.Arrays

/**
 * Product ids of the in-app purchases offered by the app.
 */
object SubscriptionSkus {

    private val SUBSCRIPTIONS_SKUS =  arrayOf(
        "remove_ads"
    )

    /**
     * getSkus and skuList both yield only "remove_ads"; keep the two in step when adding products.
     */
    fun getSkus(): List<String> {
        return Arrays.asList(*SUBSCRIPTIONS_SKUS)
    }

    val skuList: List<String>
        get() = listOf("remove_ads")
}
