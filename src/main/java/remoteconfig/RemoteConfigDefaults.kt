/*
 * In-memory fallback values for remote config keys, read by RemoteConfigHelper when there is no
 * remote config instance or a numeric remote value is not positive. The numeric getters cast the
 * stored value, so each key read through them must hold an Int.
 */
package remoteconfig

object RemoteConfigDefaults {
    /**
     * Time entries are products: 60 * 60 * 1000 = 3,600,000 and 24 * 60 * 60 * 1000 = 86,400,000,
     * both within Int range as the casts require.
     */
    private val defaults: HashMap<String, Any> = hashMapOf(
        "more_games" to "",
        "more_games_order" to "",
        "rate_popup_puzzle_wins" to 3,
        "daily_undo_reward_points" to 2,
        "daily_hint_reward_points" to 1,
        "game_play_video_undo_reward_points" to 5,
        "game_play_video_hint_reward_points" to 1,
        "home_video_undo_reward_points" to 3,
        "home_video_hint_reward_points" to 1,
        "max_undo_reward_points_for_home_load" to 3,
        "max_hint_reward_points_for_home_load" to 1,
        "max_undo_reward_points" to 6,
        "max_hint_reward_points" to 6,
        "remove_ads_purchase_bonus_hints" to 10,
        "in_app_review_cut_off_days" to 15,
        "in_app_review_enabled_v2" to false,
        "in_app_update_targeted_app_version" to 0,
        "in_app_update_retry_count" to 4,
        "min_supported_app_version_map" to "",
        "puzzle_count_for_ad_list" to "[3,2,2,1,1]",
        "is_rematch_supported" to true,
        "show_qureka" to true,
        "refresh_user_purchase_cutoff_days" to 2,
        "user_purchase_upsync_time" to (60 * 60 * 1000),
        "key_puzzles_down_sync_cutoff_time" to (24 * 60 * 60 * 1000),
        "beginner_level_time" to 21000,
        "easy_level_time" to 31000,
        "medium_level_time" to 46000,
        "hard_level_time" to 61000,
        "expert_level_time" to 76000,
        "level_one_extra_time" to 16000,
        "level_two_extra_time" to 31000
    )

    private fun getValue(key: String): Any?{
        return defaults[key]
    }

    /**
     * A missing key or a non-Int entry, such as the Boolean or String ones, makes the cast throw.
     */
    fun getLong(key: String) = (getValue(key) as Int).toLong()

    fun getInt(key: String) = getValue(key) as Int

    fun getBoolean(key: String) = getValue(key) as Boolean
}
