/*
 * Plays short game sounds from a single SoundPool while the user's sound setting is on. loadSounds
 * must run first: it loads each mp3 from the assets' sounds folder and keeps the sample IDs in
 * fields that start at 0. playSound checks the SOUND setting and, when it is ON, hands a
 * SoundPlayer to the background executor, which maps the SoundType to one of those IDs and plays
 * it.
 */
package app.media

import android.content.Context
import android.media.AudioManager
import android.media.SoundPool
import app.user.UserHelper
import com.selrivio.puzzle.unblockit.SelriVioApplication
import com.selrivio.puzzle.unblockit.model.SoundType
import com.selrivio.puzzle.unblockit.model.setting.SettingStatus
import com.selrivio.puzzle.unblockit.model.setting.SettingType

object SoundManager {

    /**
     * A maximum of one stream means at most one sound plays at a time, on the music stream.
     */
    private val soundPool = SoundPool(1, AudioManager.STREAM_MUSIC, 0)

    private var move: Int = 0
    private var win: Int = 0

    private var lose: Int = 0

    private var beat: Int = 0

    private var chat: Int = 0

    private var tick: Int = 0

    private var beepNormal: Int = 0

    private var beepFast: Int = 0

    /**
     * Reads the setting on every call, so switching sound off affects the next sound; any status
     * other than ON plays nothing. A failure to submit the task is logged.
     */
    fun playSound(context: Context, soundType: SoundType) {
        val toggle = UserHelper.loadSetting(context, SettingType.SOUND)

        if (toggle == SettingStatus.ON) {

            val soundPlayer = SoundPlayer(soundType)

            try {
                ExecutorProvider.backgroundExecutor().execute(soundPlayer)
            } catch (e: Exception) {
                ErrorLogger.log(SoundManager::class.java.simpleName, e)
            }

        }
    }

    fun loadSounds() {
        try {
            // A single try wraps every load, so if one asset fails to open, the later loads are
            // skipped and their IDs keep their earlier values.
            synchronized(SoundManager::class.java) {
                win = soundPool.load(SelriVioApplication.getInstance().assets.openFd("sounds/" + "win_game.mp3"), 1)
                lose = soundPool.load(SelriVioApplication.getInstance().assets.openFd("sounds/" + "lose_game.mp3"), 1)
                move = soundPool.load(SelriVioApplication.getInstance().assets.openFd("sounds/" + "move.mp3"), 1)
                chat = soundPool.load(SelriVioApplication.getInstance().assets.openFd("sounds/" + "chat.mp3"), 1)
                beat = soundPool.load(SelriVioApplication.getInstance().assets.openFd("sounds/" + "beat.mp3"), 1)
                // TICK is played from the put.mp3 asset.
                tick = soundPool.load(SelriVioApplication.getInstance().assets.openFd("sounds/" + "put.mp3"), 1)
                beepNormal = soundPool.load(SelriVioApplication.getInstance().assets.openFd("sounds/" + "beep_normal.mp3"), 1)
                beepFast = soundPool.load(SelriVioApplication.getInstance().assets.openFd("sounds/" + "beep_fast.mp3"), 1)
            }
        } catch (e: Exception) {
            ErrorLogger.log(SoundManager::class.java.simpleName, e)
        }
    }

    // Plays the loaded sound for the given type off the caller's thread.
    private class SoundPlayer(private val soundType: SoundType) : Runnable {

        override fun run() {
            try {
                // Starts from the move sound before the type is matched.
                var soundId = SoundManager.move

                when (soundType) {

                    SoundType.MOVE -> soundId = SoundManager.move
                    SoundType.LOOSE_GAME -> soundId = SoundManager.lose
                    SoundType.WIN_GAME -> soundId = SoundManager.win
                    SoundType.CHAT -> soundId = SoundManager.chat
                    SoundType.BEAT -> soundId = SoundManager.beat
                    SoundType.TICK -> soundId = SoundManager.tick
                    SoundType.BEEP_NORMAL -> soundId = SoundManager.beepNormal
                    SoundType.BEEP_FAST -> soundId = SoundManager.beepFast
                }

                // Plays at volume 0.9 on both channels, with priority 1, no looping (0) and normal
                // rate 1.0.
                SoundManager.soundPool.play(soundId, 0.9f, 0.9f, 1, 0, 1.0f)
            } catch (e: Exception) {
                ErrorLogger.log(SoundManager::class.java.simpleName, e)
            }
        }
    }
}
