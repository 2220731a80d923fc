/*
 * Checks three things: the remove-ads purchase path on a Robolectric Home screen, RSA signature
 * checks in Security.verify, and how UserDao reads stored purchase rows. The tests share one RSA
 * key pair and one purchase JSON. sign turns that JSON into a signature made with the pair's
 * private key. The first test feeds the result to the billing manager as a purchase, and the
 * second checks it against the pair's public key. Each test starts from TestSupport.reset().
 */
package com.selrivio.puzzle.unblockit.billing

import android.util.Base64
import android.view.View
import android.widget.TextView
import app.billing.Security
import app.data.PrefDao
import app.data.UserDao
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.selrivio.puzzle.unblockit.R
import com.selrivio.puzzle.unblockit.TestSupport
import com.selrivio.puzzle.unblockit.billing.AdsSupport.storePurchase
import com.selrivio.puzzle.unblockit.billing.AdsSupport.tap
import com.selrivio.puzzle.unblockit.billing.AdsSupport.visibility
import com.selrivio.puzzle.unblockit.view.activity.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature

@RunWith(RobolectricTestRunner::class)
class PurchaseTest {

    /**
     * A fresh 2048-bit pair is made for each test instance. It is not the app's billing key, so a
     * purchase signed with it can only verify against keys.public.
     */
    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
    /**
     * This JSON is signed and then checked byte for byte. Changing one character, as the order id
     * swap below does, must break the signature.
     */
    private val json = """{"orderId":"GPA.1","productId":"remove_ads","purchaseState":0,"purchaseToken":"token"}"""

    /**
     * Signs the string's UTF-8 bytes with SHA1withRSA and returns the signature as single-line
     * Base64, the form Security.verify is given below.
     */
    private fun sign(data: String, keys: KeyPair) = Signature.getInstance("SHA1withRSA").run {
        initSign(keys.private)
        update(data.toByteArray())
        Base64.encodeToString(sign(), Base64.NO_WRAP)
    }

    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun removeAdsPopupAndShopOpenThePurchasePopupAndTheAppStaysUnpaid() {
        val app = RuntimeEnvironment.getApplication()
        // A returning player: the remove-ads popup comes up on Home.
        PrefDao.putBoolean(app, "PREF_IS_FIRST_APP_LAUNCH", false)
        PrefDao.putInt(app, "PREF_USER_PLAY_DAYS_COUNT", 2)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        TestSupport.settleUntil { home.findViewById<View>(R.id.tvRemoveAdsBuyCTA)?.isShown == true }
        // Reads the undo and hint counters as text on each call, so the values after the refused
        // purchase can be compared with those taken before any tap.
        val counters = { listOf(R.id.tvUndoHomePoints, R.id.tvHintHomePoints).map { home.findViewById<TextView>(it).text.toString() } }
        val before = counters()
        val purchasePopup = { home.findViewById<View>(R.id.cvPurchase)?.isShown == true }

        tap(home, R.id.tvRemoveAdsBuyCTA, purchasePopup)
        // The purchase popup opened even though the billing manager's last response is
        // BILLING_UNAVAILABLE.
        assertEquals(BillingResponseCode.BILLING_UNAVAILABLE, home.getBillingManager().responseCode)
        // Close takes the card out of the view tree, so the wait is for findViewById to return
        // null before the shop button must bring up the same popup.
        tap(home, R.id.ivPurchaseClose) { home.findViewById<View>(R.id.cvPurchase) == null }
        tap(home, R.id.ivShop, purchasePopup)
        tap(home, R.id.ivPurchaseClose) { home.findViewById<View>(R.id.cvPurchase) == null }

        // A purchase made up outside Play, signed with a key that is not the app's, is refused.
        home.getBillingManager().onPurchasesUpdated(
            BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(),
            listOf(Purchase(json, sign(json, keys))))

        // The refused purchase leaves no row and no remove-ads flag, keeps every ad view visible
        // and leaves both counters as they were.
        assertTrue(UserDao.getAllPurchases().isEmpty())
        assertFalse(UserDao.hasRemoveAds())
        for (id in listOf(R.id.adView, R.id.ivShop, R.id.clWatchAd)) assertEquals(View.VISIBLE, visibility(home, id))
        assertEquals(before, counters())
    }

    @Test
    fun securityAcceptsOnlyASignatureOfTheKeyPair() {
        val publicKey = Base64.encodeToString(keys.public.encoded, Base64.NO_WRAP)
        val signature = sign(json, keys)
        val otherKeys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()

        assertTrue(Security.verify(publicKey, json, signature))
        assertFalse(Security.verify(publicKey, json.replace("GPA.1", "GPA.2"), signature))
        assertFalse(Security.verify(publicKey, json, sign(json, otherKeys)))
        assertFalse(Security.verify(publicKey, json, ""))
    }

    @Test
    fun purchaseRowsAreReadByStateSkuAndUnits() {
        // With no purchase rows yet, there is no remove-ads and zero units.
        assertFalse(UserDao.hasRemoveAds())
        assertEquals(0, UserDao.totalProductUnits)

        storePurchase(state = 2, units = 10)            // pending: ads go, not yet owned
        assertTrue(UserDao.hasRemoveAds())
        assertFalse(UserDao.hasPurchase("remove_ads"))
        assertEquals(10, UserDao.totalProductUnits)

        storePurchase(state = 1, units = 3)             // purchased and acknowledged: replaces the row
        assertTrue(UserDao.hasRemoveAds())
        assertTrue(UserDao.hasPurchase("remove_ads"))
        assertEquals(3, UserDao.totalProductUnits)

        storePurchase(state = 1, units = 5, sku = "other") // units of other products do not count
        assertEquals(3, UserDao.totalProductUnits)

        storePurchase(state = 0, units = 10)            // neither purchased nor pending
        assertFalse(UserDao.hasRemoveAds())
        assertFalse(UserDao.hasPurchase("remove_ads"))
        assertEquals(0, UserDao.totalProductUnits)
    }
}
