/*
 * Reads app settings from Firebase Remote Config, falling back to RemoteConfigDefaults when there
 * is no instance or a number is not positive, and parses JSON-valued keys with Gson. fetchConfig
 * starts a fetch-and-activate whose success, through FetchCompleteListener and onFetchComplete,
 * queues ImagePrefetcher on the background executor, which in turn reads getMoreGames. The
 * Firebase instance is looked up once and cached in a field shared by every getter.
 */
package remoteconfig

import app.media.ErrorLogger
import app.media.ExecutorProvider
import com.selrivio.puzzle.unblockit.model.DisplayLevel
import com.selrivio.puzzle.unblockit.model.MoreGameHolder
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.gson.Gson

object RemoteConfigHelper {

    private var firebaseRemoteConfig: FirebaseRemoteConfig? = null

    private fun getFirebaseRemoteConfig(): FirebaseRemoteConfig?{
        if(firebaseRemoteConfig == null){
            firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        }
        return firebaseRemoteConfig
    }

    fun fetchConfig(){
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(28800L)
            .build()
        getFirebaseRemoteConfig()?.let { remoteConfig ->
            remoteConfig.setConfigSettingsAsync(configSettings)
            remoteConfig.fetchAndActivate().addOnCompleteListener(FetchCompleteListener)
        }
    }

    fun onFetchComplete(@Suppress("UNUSED_PARAMETER") config: RemoteConfigHelper){
        prefetchMoreGameImages()
    }

    fun getLong(key: String): Long {
        if (getFirebaseRemoteConfig() == null) {
            return RemoteConfigDefaults.getLong(key)
        }
        val value = getFirebaseRemoteConfig()!!.getValue(key).asLong()
        // Zero or negative remote values fall back, so remote config cannot set a key to 0;
        // in_app_update_targeted_app_version then returns its default 0 either way.
        if(value <= 0L) {
            return RemoteConfigDefaults.getLong(key)
        }
        return value
    }

    fun getInt(key: String): Int {
        if (getFirebaseRemoteConfig() == null) {
            return RemoteConfigDefaults.getInt(key)
        }
        // toInt keeps the low 32 bits, so a remote 4294967297 becomes 1.
        val value = getFirebaseRemoteConfig()!!.getValue(key).asLong().toInt()
        if (value <= 0) {
            return RemoteConfigDefaults.getInt(key)
        }
        return value
    }

    fun getBoolean(key: String): Boolean {
        if (getFirebaseRemoteConfig() == null) {
            return RemoteConfigDefaults.getBoolean(key)
        }
        // No fallback here: whatever Boolean the remote value converts to is returned.
        return getFirebaseRemoteConfig()!!.getValue(key).asBoolean()
    }

    fun getMoreGames(): Map<Int, MoreGameHolder>? {
        try {
            // With no instance, !! throws and the catch logs it and returns null; an empty string
            // or bad JSON also yields null.
            val jsonString = getFirebaseRemoteConfig()!!.getValue("more_games").asString()
            if(jsonString.isNotEmpty()) return Gson().fromJson(jsonString, MoreGamesMapType().type)
        }
        catch (ex: Exception) {
            ErrorLogger.log(this::class.java.simpleName, ex)
        }
        return null
    }

    fun getMoreGamesOrder(): List<Int>? {
        try {
            val jsonString = getFirebaseRemoteConfig()!!.getValue("more_games_order").asString()
            if(jsonString.isNotEmpty()) return Gson().fromJson(jsonString, MoreGamesOrderType().type)
        }
        catch (ex: Exception) {
            ErrorLogger.log(this::class.java.simpleName, ex)
        }
        return null
    }

    private fun prefetchMoreGameImages() {
        ExecutorProvider.backgroundExecutor().execute(ImagePrefetcher)
    }

    /**
     * Each getter below passes its key to getLong or getInt, so the non-positive fallback applies
     * key by key.
     */
    fun getDailyUndoRewardPoints() = getLong("daily_undo_reward_points")

    fun getGamePlayVideoUndoRewardPoints() = getLong("game_play_video_undo_reward_points")

    fun getGamePlayVideoHintRewardPoints() = getLong("game_play_video_hint_reward_points")

    fun getHomeVideoUndoRewardPoints() = getLong("home_video_undo_reward_points")

    fun getHomeVideoHintRewardPoints() = getLong("home_video_hint_reward_points")

    fun getMaxUndoRewardPoints() = getLong("max_undo_reward_points")

    fun getRemoveAdsPurchaseBonusHints() = getLong("remove_ads_purchase_bonus_hints")

    fun getInAppUpdateRetryCount() = getInt("in_app_update_retry_count")

    fun getInAppUpdateTargetedAppVersion() = getInt("in_app_update_targeted_app_version")

    fun getPuzzleCountForAd(displayLevel: DisplayLevel): Int {
        // Used whenever the remote list is absent, unparseable or has fewer than five entries.
        var puzzleCountList = listOf(2, 1, 0, 0, 0)
        try {
            val jsonString = getFirebaseRemoteConfig()!!.getValue("puzzle_count_for_ad_list").asString()
            if(jsonString.isNotEmpty()) {
                val remoteCounts: List<Int>? = Gson().fromJson(jsonString, PuzzleCountListType().type)
                if (remoteCounts != null && remoteCounts.size >= 5) {
                    puzzleCountList = remoteCounts
                }
            }
        }catch (ex: Exception) {
            ErrorLogger.log(this::class.java.simpleName, ex)
        }
        // Outside the try, so an id outside 1 to the list size throws to the caller; id 3 with
        // remote [3,2,2,1,1] returns 2.
        return puzzleCountList[displayLevel.id() - 1]
    }

    fun getMinSupportedAppVersionMap(): Map<Int, Int>? {
        try {
            val jsonString = getFirebaseRemoteConfig()!!.getValue("min_supported_app_version_map").asString()
            // Parsed the same way as getMoreGames: null for no instance, an empty string or bad
            // JSON.
            if(jsonString.isNotEmpty()) return Gson().fromJson(jsonString, MinVersionMapType().type)
        }
        catch (ex: Exception) {
            ErrorLogger.log(this::class.java.simpleName, ex)
        }
        return null
    }

    fun getRefreshUserPurchaseCutoffDays() = getInt("refresh_user_purchase_cutoff_days")

    fun getBeginnerLevelTime() = getLong("beginner_level_time")

    fun getEasyLevelTime() = getLong("easy_level_time")

    fun getMediumLevelTime() = getLong("medium_level_time")

    fun getHardLevelTime() = getLong("hard_level_time")

    fun getExpertLevelTime() = getLong("expert_level_time")

    fun getLevelOneExtraTime() = getLong("level_one_extra_time")

    fun getLevelTwoExtraTime() = getLong("level_two_extra_time")
}
