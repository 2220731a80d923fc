/*
 * Wraps Firebase Analytics event logging, local boolean flags and a messaging topic subscription
 * behind one singleton. Each log method is synchronized on the object and creates the
 * FirebaseAnalytics instance from the application context on first use. It then fills a Bundle and
 * logs it, and any Exception raised along the way is caught and sent to ErrorLogger instead of
 * reaching the caller. The flag helpers only forward to PrefDao and do not touch Firebase.
 */
package app.analytics

import android.content.Context
import android.os.Bundle
import app.data.PrefDao
import app.media.ErrorLogger
import com.selrivio.puzzle.unblockit.SelriVioApplication
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging

object GoogleAnalytics {
    private var firebaseAnalytics: FirebaseAnalytics? = null

    /**
     * The event name is chosen by the caller; category, action and label go under the keys
     * Category, Action and Label.
     */
    @Synchronized
    fun logItemEvent(
        event: String,
        eventCategory: String,
        eventAction: String,
        eventLabel: String
    ) {
        try {
            if (firebaseAnalytics == null)
                firebaseAnalytics =
                    FirebaseAnalytics.getInstance(SelriVioApplication.getInstance().applicationContext)
            val bundle = Bundle()
            bundle.putString("Category", eventCategory)
            bundle.putString("Action", eventAction)
            bundle.putString("Label", eventLabel)
            firebaseAnalytics!!.logEvent(event, bundle)
        } catch (e: Exception) {
            ErrorLogger.log(GoogleAnalytics::class.java.simpleName, e)
        }
    }

    /**
     * Same bundle shape as logItemEvent, but the event name is fixed to select_content, the same
     * value as FirebaseAnalytics.Event.SELECT_CONTENT used by logSelectItem.
     */
    @Synchronized
    fun logSelectContent(
        eventCategory: String,
        eventAction: String,
        eventLabel: String
    ) {
        try {
            if (firebaseAnalytics == null)
                firebaseAnalytics =
                    FirebaseAnalytics.getInstance(SelriVioApplication.getInstance().applicationContext)
            val bundle = Bundle()
            bundle.putString("Category", eventCategory)
            bundle.putString("Action", eventAction)
            bundle.putString("Label", eventLabel)
            firebaseAnalytics!!.logEvent("select_content", bundle)
        } catch (e: Exception) {
            ErrorLogger.log(GoogleAnalytics::class.java.simpleName, e)
        }
    }

    @Synchronized
    fun logSelectItem(eventLabel: String) {
        try {
            if (firebaseAnalytics == null)
                firebaseAnalytics =
                    FirebaseAnalytics.getInstance(SelriVioApplication.getInstance().applicationContext)
            val bundle = Bundle()
            // The label is stored twice, under the standard item name parameter and under
            // EVENT_LABEL.
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, eventLabel)
            bundle.putString("EVENT_LABEL", eventLabel)
            firebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
        } catch (e: Exception) {
            ErrorLogger.log(GoogleAnalytics::class.java.simpleName, e)
        }
    }

    @Synchronized
    fun logEvent(eventName: String, bundle: Bundle) {
        try {
            if (firebaseAnalytics == null)
                firebaseAnalytics =
                    FirebaseAnalytics.getInstance(SelriVioApplication.getInstance().applicationContext)
            // The caller's bundle is passed to Firebase as given, with no keys added.
            firebaseAnalytics!!.logEvent(eventName, bundle)
        } catch (e: Exception) {
            ErrorLogger.log(GoogleAnalytics::class.java.simpleName, e)
        }
    }

    /**
     * Not synchronized and independent of Firebase; the value for a missing key is whatever
     * PrefDao.getBoolean returns.
     */
    fun getFlag(context: Context, key: String): Boolean {
        return PrefDao.getBoolean(context, key)
    }

    fun setFlag(context: Context, key: String, flag: Boolean) {
        PrefDao.putBoolean(context, key, flag)
    }

    private fun subscribeToTopic(topic: String) {
        try {
            // Only exceptions thrown by the call itself are caught; the returned task is not
            // observed, so an asynchronous subscription failure is not logged.
            FirebaseMessaging.getInstance().subscribeToTopic(topic)
        }catch (e: Exception) {
            ErrorLogger.log(GoogleAnalytics::class.java.simpleName, e)
        }
    }

    fun subscribeToGeneralTopic() {
        // The topic name passed includes the /topics/ prefix.
        subscribeToTopic("/topics/General")
    }
}
