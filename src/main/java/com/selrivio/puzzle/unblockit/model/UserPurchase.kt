package com.selrivio.puzzle.unblockit.model

/**
 * A store purchase kept on the device and synced by order id. productUnit counts the bonus units
 * still to spend; upSyncPending marks a change the server has not seen yet.
 */
data class UserPurchase(
    val skuId: String? = null,
    val orderId: String = "",
    val userId: String? = null,
    val purchaseToken: String = "",
    val purchaseTime: Long = 0L,
    val purchaseState: Int = 0,
    val isAcknowledged: Boolean = false,
    val autoRenewing: Boolean = false,
    var productUnit: Long = 0L,
    var upSyncPending: Boolean = false
)
