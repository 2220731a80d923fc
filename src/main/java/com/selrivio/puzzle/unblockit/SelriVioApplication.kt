/*
 * Application entry point that runs once per process start, before any activity opens. It stores a
 * singleton reference, starts the Mobile Ads SDK, binds AppBinder, requests remote config, updates
 * a daily play streak and loads sounds. The streak lives in two preference keys that onCreate
 * reads and writes together: PREF_USER_LAST_PLAY_DATE holds milliseconds and
 * PREF_USER_PLAY_DAYS_COUNT holds the count.
 */
package com.selrivio.puzzle.unblockit

import android.app.Application
import android.content.Context
import binding.AppBinder
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import app.data.PrefDao
import remoteconfig.RemoteConfigHelper
import app.media.DateUtils
import app.media.SoundManager
import java.util.Calendar

class SelriVioApplication : Application() {

    companion object {
        /**
         * This is lateinit, so reading it before onCreate assigns it throws
         * UninitializedPropertyAccessException. That includes reads from attachBaseContext, which
         * runs earlier.
         */
        private lateinit var instance: SelriVioApplication

        fun getInstance(): SelriVioApplication {
            return instance
        }
    }

    private object InitCompleteListener : OnInitializationCompleteListener {
        /**
         * Left empty, so the ad initialization status is ignored and no later step waits on it.
         */
        override fun onInitializationComplete(status: InitializationStatus) {
        }

    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        AppBinder.bind(this)
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        MobileAds.initialize(this, InitCompleteListener)
        AppBinder.bind(this)
        RemoteConfigHelper.fetchConfig()

        val lastPlayDateInMillis = PrefDao.getLong(
            this.applicationContext,
            "PREF_USER_LAST_PLAY_DATE"
        )

        // A stored value of 0 is taken as the first launch: the date is set to now and the streak
        // starts at 1.
        if (lastPlayDateInMillis == 0L) {
            val calendar = Calendar.getInstance()
            PrefDao.putLong(
                applicationContext,
                "PREF_USER_LAST_PLAY_DATE",
                calendar.timeInMillis
            )
            PrefDao.putInt(
                applicationContext,
                "PREF_USER_PLAY_DAYS_COUNT",
                1
            )
        } else {
            val calendar = Calendar.getInstance().apply {
                timeInMillis = lastPlayDateInMillis
            }

            val currentCalendar = Calendar.getInstance()

            var userPlayDays = PrefDao.getIntOrDefault(
                applicationContext,
                "PREF_USER_PLAY_DAYS_COUNT",
                0
            )

            val daysBetween = DateUtils.daysBetween(calendar, currentCalendar)

            // A daysBetween of 0 (a second launch the same day) or a negative one leaves both the
            // count and the date untouched. The stored date therefore stays on the day the streak
            // last advanced. For example, with a count of 4, a last play yesterday gives 5 and a
            // last play three days ago gives 1.
            if (daysBetween >= 1) {
                // A play on the next day extends the streak, a longer gap restarts it at one
                PrefDao.putInt(
                    applicationContext,
                    "PREF_USER_PLAY_DAYS_COUNT",
                    if (daysBetween == 1L) userPlayDays + 1 else 1
                )
                PrefDao.putLong(
                    applicationContext,
                    "PREF_USER_LAST_PLAY_DATE",
                    Calendar.getInstance().timeInMillis
                )
            }
        }

        SoundManager.loadSounds()
    }
}
