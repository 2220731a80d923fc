/*
 * Shows a splash screen with a progress bar for 1.5 seconds and then opens HomeActivity, while a
 * background thread imports the bundled puzzle sets into the database. onCreate queues the import
 * on the background executor. The splash timer is built in onResume and cancelled in onPause, and
 * elapsedMillis carries progress across a pause so the splash picks up where it stopped. The
 * import writes one preference flag per set only after that set is inserted, so a retry or a later
 * launch resumes at the first set whose flag is still false. Once the flag for set 23 is true,
 * later launches skip the import and only call UserHelper.syncPuzzles(false).
 */
package com.selrivio.puzzle.unblockit.view.activity

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import app.data.PrefDao
import app.data.PuzzleDao
import app.immersive.ImmersiveActivity
import app.media.ErrorLogger
import app.media.ExecutorProvider
import app.media.ReaderStringUtil
import app.media.StorageUtils
import app.popup.PopupManager
import app.user.UserHelper
import com.selrivio.puzzle.unblockit.R
import com.selrivio.puzzle.unblockit.model.DefaultPuzzleHolder
import com.selrivio.puzzle.unblockit.view.utils.TextProgressBar
import app.json.JsonConverter
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.charset.Charset

/**
 * Holds the only timer state for the splash and forwards to HomeActivity when the count ends; the
 * puzzle import shares no fields with the timer.
 */
class LauncherActivity : ImmersiveActivity() {
  /**
   * Total splash length in milliseconds; onTick divides elapsed time by 15, so 1500 ms maps to
   * progress 100.
   */
  private val splashDuration = 1500

  /**
   * Milliseconds of splash already shown, kept across onPause, so onResume starts a timer for only
   * the remainder; paused at 600, the next timer runs 900 ms.
   */
  private var elapsedMillis = 0
  /**
   * Kept so onPause can cancel the running timer; a new one replaces it on every onResume.
   */
  private var countDownTimer: CountDownTimer? = null
    /**
     * When true, onResume starts no timer, so the splash does not forward to HomeActivity on its
     * own.
     */
    private var isTimerDisabled = false

    public override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // If another activity already sits below this one in its task and the intent is a launcher
    // MAIN intent, the activity finishes at once instead of showing the splash over the existing
    // screens.
    if (!isTaskRoot
      && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
      && intent.action != null
      && intent.action!!.startsWith(Intent.ACTION_MAIN)
    ) {
      finish()
      return
    }
    setContentView(R.layout.activity_splash)

    PopupManager.initReviewManager(this)

    // The import reads assets and writes the database, so it runs off the main thread; the splash
    // timer does not wait for it, and HomeActivity can open before the import ends.
    ExecutorProvider.backgroundExecutor().execute { loadDefaultPuzzles(0) }
    // Sends the launch intent through onNewIntent, so it is stored with setIntent in the same way
    // as any later intent.
    onNewIntent(intent)
  }

  // Imports the bundled puzzle sets once, retrying up to three more times on failure
  private fun loadDefaultPuzzles(iteration: Int) {
    val prefDao = PrefDao
    // Set 23 is the last set handled, so its flag marks a finished import; this path only syncs
    // with false and skips both the asset folder copy and the import.
    if (prefDao.getBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_23_DONE")) {
      UserHelper.syncPuzzles(false)
      return
    }
    val puzzleDao = PuzzleDao
    // When at least 1500 six-by-six puzzles are already stored, sets 1 to 22 are flagged done
    // without being read, so only set 23 and the steps after it still run.
    if (puzzleDao.countSixBySixPuzzles() >= 1500) {
      prefDao.putBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_ONE_DONE", true)
      prefDao.putBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_TWO_DONE", true)
      prefDao.putBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_THREE_DONE", true)
      prefDao.putBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_FOUR_DONE", true)
      prefDao.putBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_FIVE_DONE", true)
      prefDao.putBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_SIX_DONE", true)
      prefDao.putBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_SEVEN_DONE", true)
      prefDao.putBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_EIGHT_DONE", true)
      prefDao.putBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_9_DONE", true)
      prefDao.putBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_10_DONE", true)
      prefDao.putBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_11_DONE", true)
      prefDao.putBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_12_DONE", true)
      prefDao.putBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_13_DONE", true)
      prefDao.putBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_14_DONE", true)
      prefDao.putBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_15_DONE", true)
      prefDao.putBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_16_DONE", true)
      prefDao.putBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_17_DONE", true)
      prefDao.putBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_18_DONE", true)
      prefDao.putBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_19_DONE", true)
      prefDao.putBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_20_DONE", true)
      prefDao.putBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_21_DONE", true)
      prefDao.putBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_22_DONE", true)

    }
    // Declared outside the try, so a failed attempt closes the set it was reading.
    var reader: BufferedReader? = null
    // Each block below takes the same steps in the same order: open the asset, decode it as UTF-8,
    // turn it into a string and parse it into a DefaultPuzzleHolder, close the reader, insert the
    // built puzzles, and only then write that set's flag.
    try {
      var defaultPuzzleHolder: DefaultPuzzleHolder
      var inputStream: InputStream
      var jsonContent: String
      // If the parse or the insert throws, this set's flag stays false and the set is read again
      // on the retry or the next launch; sets flagged in an earlier attempt are skipped by their
      // checks.
      if (!prefDao.getBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_ONE_DONE")) {
        inputStream = assets.open("default_puzzles_set_1.txt")
        reader = BufferedReader(InputStreamReader(inputStream, Charset.forName("UTF-8")))
        jsonContent = ReaderStringUtil.readString(JsonConverter().fromReader(reader, String::class.java))
        defaultPuzzleHolder = JsonConverter().fromJson(jsonContent, DefaultPuzzleHolder::class.java)
        // Closed before the insert, so the asset stream is released even when insertPuzzles
        // throws; reader still refers to it afterwards, and closing a BufferedReader a second time
        // in the catch has no effect.
        reader.close()
        puzzleDao.insertPuzzles(defaultPuzzleHolder.buildPuzzles())
        prefDao.putBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_ONE_DONE", true)
      }
      if (!prefDao.getBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_TWO_DONE")) {
        inputStream = assets.open("default_puzzles_set_2.txt")
        reader = BufferedReader(InputStreamReader(inputStream, Charset.forName("UTF-8")))
        jsonContent = ReaderStringUtil.readString(JsonConverter().fromReader(reader, String::class.java))
        defaultPuzzleHolder = JsonConverter().fromJson(jsonContent, DefaultPuzzleHolder::class.java)
        reader.close()
        puzzleDao.insertPuzzles(defaultPuzzleHolder.buildPuzzles())
        prefDao.putBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_TWO_DONE", true)
      }
      if (!prefDao.getBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_THREE_DONE")) {
        inputStream = assets.open("default_puzzles_set_3.txt")
        reader = BufferedReader(InputStreamReader(inputStream, Charset.forName("UTF-8")))
        jsonContent = ReaderStringUtil.readString(JsonConverter().fromReader(reader, String::class.java))
        defaultPuzzleHolder = JsonConverter().fromJson(jsonContent, DefaultPuzzleHolder::class.java)
        reader.close()
        puzzleDao.insertPuzzles(defaultPuzzleHolder.buildPuzzles())
        prefDao.putBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_THREE_DONE", true)
      }

      if (!prefDao.getBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_FOUR_DONE")) {
        inputStream = assets.open("default_puzzles_set_4.txt")
        reader = BufferedReader(InputStreamReader(inputStream, Charset.forName("UTF-8")))
        jsonContent = ReaderStringUtil.readString(JsonConverter().fromReader(reader, String::class.java))
        defaultPuzzleHolder = JsonConverter().fromJson(jsonContent, DefaultPuzzleHolder::class.java)
        reader.close()
        puzzleDao.insertPuzzles(defaultPuzzleHolder.buildPuzzles())
        prefDao.putBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_FOUR_DONE", true)
      }
      if (!prefDao.getBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_FIVE_DONE")) {
        inputStream = assets.open("default_puzzles_set_5.txt")
        reader = BufferedReader(InputStreamReader(inputStream, Charset.forName("UTF-8")))
        jsonContent = ReaderStringUtil.readString(JsonConverter().fromReader(reader, String::class.java))
        defaultPuzzleHolder = JsonConverter().fromJson(jsonContent, DefaultPuzzleHolder::class.java)
        reader.close()
        puzzleDao.insertPuzzles(defaultPuzzleHolder.buildPuzzles())
        prefDao.putBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_FIVE_DONE", true)
      }
      if (!prefDao.getBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_SIX_DONE")) {
        inputStream = assets.open("default_puzzles_set_6.txt")
        reader = BufferedReader(InputStreamReader(inputStream, Charset.forName("UTF-8")))
        jsonContent = ReaderStringUtil.readString(JsonConverter().fromReader(reader, String::class.java))
        defaultPuzzleHolder = JsonConverter().fromJson(jsonContent, DefaultPuzzleHolder::class.java)
        reader.close()
        puzzleDao.insertPuzzles(defaultPuzzleHolder.buildPuzzles())
        prefDao.putBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_SIX_DONE", true)
      }

      if (!prefDao.getBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_SEVEN_DONE")) {
        inputStream = assets.open("default_puzzles_set_7.txt")
        reader = BufferedReader(InputStreamReader(inputStream, Charset.forName("UTF-8")))
        jsonContent = ReaderStringUtil.readString(JsonConverter().fromReader(reader, String::class.java))
        defaultPuzzleHolder = JsonConverter().fromJson(jsonContent, DefaultPuzzleHolder::class.java)
        reader.close()
        puzzleDao.insertPuzzles(defaultPuzzleHolder.buildPuzzles())
        prefDao.putBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_SEVEN_DONE", true)
      }

      if (!prefDao.getBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_EIGHT_DONE")) {
        inputStream = assets.open("default_puzzles_set_8.txt")
        reader = BufferedReader(InputStreamReader(inputStream, Charset.forName("UTF-8")))
        jsonContent = ReaderStringUtil.readString(JsonConverter().fromReader(reader, String::class.java))
        defaultPuzzleHolder = JsonConverter().fromJson(jsonContent, DefaultPuzzleHolder::class.java)
        reader.close()
        puzzleDao.insertPuzzles(defaultPuzzleHolder.buildPuzzles())
        prefDao.putBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_EIGHT_DONE", true)
      }

      if (!prefDao.getBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_9_DONE")) {
        inputStream = assets.open("default_puzzles_set_9.txt")
        reader = BufferedReader(InputStreamReader(inputStream, Charset.forName("UTF-8")))
        jsonContent = ReaderStringUtil.readString(JsonConverter().fromReader(reader, String::class.java))
        defaultPuzzleHolder = JsonConverter().fromJson(jsonContent, DefaultPuzzleHolder::class.java)
        reader.close()
        puzzleDao.insertPuzzles(defaultPuzzleHolder.buildPuzzles())
        prefDao.putBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_9_DONE", true)
      }

      if (!prefDao.getBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_10_DONE")) {
        inputStream = assets.open("default_puzzles_set_10.txt")
        reader = BufferedReader(InputStreamReader(inputStream, Charset.forName("UTF-8")))
        jsonContent = ReaderStringUtil.readString(JsonConverter().fromReader(reader, String::class.java))
        defaultPuzzleHolder = JsonConverter().fromJson(jsonContent, DefaultPuzzleHolder::class.java)
        reader.close()
        puzzleDao.insertPuzzles(defaultPuzzleHolder.buildPuzzles())
        prefDao.putBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_10_DONE", true)
      }

      if (!prefDao.getBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_11_DONE")) {
        inputStream = assets.open("default_puzzles_set_11.txt")
        reader = BufferedReader(InputStreamReader(inputStream, Charset.forName("UTF-8")))
        jsonContent = ReaderStringUtil.readString(JsonConverter().fromReader(reader, String::class.java))
        defaultPuzzleHolder = JsonConverter().fromJson(jsonContent, DefaultPuzzleHolder::class.java)
        reader.close()
        puzzleDao.insertPuzzles(defaultPuzzleHolder.buildPuzzles())
        prefDao.putBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_11_DONE", true)
      }

      if (!prefDao.getBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_12_DONE")) {
        inputStream = assets.open("default_puzzles_set_12.txt")
        reader = BufferedReader(InputStreamReader(inputStream, Charset.forName("UTF-8")))
        jsonContent = ReaderStringUtil.readString(JsonConverter().fromReader(reader, String::class.java))
        defaultPuzzleHolder = JsonConverter().fromJson(jsonContent, DefaultPuzzleHolder::class.java)
        reader.close()
        puzzleDao.insertPuzzles(defaultPuzzleHolder.buildPuzzles())
        prefDao.putBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_12_DONE", true)
      }

      if (!prefDao.getBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_13_DONE")) {
        inputStream = assets.open("default_puzzles_set_13.txt")
        reader = BufferedReader(InputStreamReader(inputStream, Charset.forName("UTF-8")))
        jsonContent = ReaderStringUtil.readString(JsonConverter().fromReader(reader, String::class.java))
        defaultPuzzleHolder = JsonConverter().fromJson(jsonContent, DefaultPuzzleHolder::class.java)
        reader.close()
        puzzleDao.insertPuzzles(defaultPuzzleHolder.buildPuzzles())
        prefDao.putBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_13_DONE", true)
      }

      if (!prefDao.getBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_14_DONE")) {
        inputStream = assets.open("default_puzzles_set_14.txt")
        reader = BufferedReader(InputStreamReader(inputStream, Charset.forName("UTF-8")))
        jsonContent = ReaderStringUtil.readString(JsonConverter().fromReader(reader, String::class.java))
        defaultPuzzleHolder = JsonConverter().fromJson(jsonContent, DefaultPuzzleHolder::class.java)
        reader.close()
        puzzleDao.insertPuzzles(defaultPuzzleHolder.buildPuzzles())
        prefDao.putBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_14_DONE", true)
      }

      if (!prefDao.getBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_15_DONE")) {
        inputStream = assets.open("default_puzzles_set_15.txt")
        reader = BufferedReader(InputStreamReader(inputStream, Charset.forName("UTF-8")))
        jsonContent = ReaderStringUtil.readString(JsonConverter().fromReader(reader, String::class.java))
        defaultPuzzleHolder = JsonConverter().fromJson(jsonContent, DefaultPuzzleHolder::class.java)
        reader.close()
        puzzleDao.insertPuzzles(defaultPuzzleHolder.buildPuzzles())
        prefDao.putBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_15_DONE", true)
      }

      if (!prefDao.getBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_16_DONE")) {
        inputStream = assets.open("default_puzzles_set_16.txt")
        reader = BufferedReader(InputStreamReader(inputStream, Charset.forName("UTF-8")))
        jsonContent = ReaderStringUtil.readString(JsonConverter().fromReader(reader, String::class.java))
        defaultPuzzleHolder = JsonConverter().fromJson(jsonContent, DefaultPuzzleHolder::class.java)
        reader.close()
        puzzleDao.insertPuzzles(defaultPuzzleHolder.buildPuzzles())
        prefDao.putBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_16_DONE", true)
      }

      if (!prefDao.getBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_17_DONE")) {
        inputStream = assets.open("default_puzzles_set_17.txt")
        reader = BufferedReader(InputStreamReader(inputStream, Charset.forName("UTF-8")))
        jsonContent = ReaderStringUtil.readString(JsonConverter().fromReader(reader, String::class.java))
        defaultPuzzleHolder = JsonConverter().fromJson(jsonContent, DefaultPuzzleHolder::class.java)
        reader.close()
        puzzleDao.insertPuzzles(defaultPuzzleHolder.buildPuzzles())
        prefDao.putBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_17_DONE", true)
      }

      if (!prefDao.getBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_18_DONE")) {
        inputStream = assets.open("default_puzzles_set_18.txt")
        reader = BufferedReader(InputStreamReader(inputStream, Charset.forName("UTF-8")))
        jsonContent = ReaderStringUtil.readString(JsonConverter().fromReader(reader, String::class.java))
        defaultPuzzleHolder = JsonConverter().fromJson(jsonContent, DefaultPuzzleHolder::class.java)
        reader.close()
        puzzleDao.insertPuzzles(defaultPuzzleHolder.buildPuzzles())
        prefDao.putBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_18_DONE", true)
      }

      if (!prefDao.getBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_19_DONE")) {
        inputStream = assets.open("default_puzzles_set_19.txt")
        reader = BufferedReader(InputStreamReader(inputStream, Charset.forName("UTF-8")))
        jsonContent = ReaderStringUtil.readString(JsonConverter().fromReader(reader, String::class.java))
        defaultPuzzleHolder = JsonConverter().fromJson(jsonContent, DefaultPuzzleHolder::class.java)
        reader.close()
        puzzleDao.insertPuzzles(defaultPuzzleHolder.buildPuzzles())
        prefDao.putBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_19_DONE", true)
      }

      if (!prefDao.getBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_20_DONE")) {
        inputStream = assets.open("default_puzzles_set_20.txt")
        reader = BufferedReader(InputStreamReader(inputStream, Charset.forName("UTF-8")))
        jsonContent = ReaderStringUtil.readString(JsonConverter().fromReader(reader, String::class.java))
        defaultPuzzleHolder = JsonConverter().fromJson(jsonContent, DefaultPuzzleHolder::class.java)
        reader.close()
        puzzleDao.insertPuzzles(defaultPuzzleHolder.buildPuzzles())
        prefDao.putBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_20_DONE", true)
      }

      if (!prefDao.getBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_21_DONE")) {
        inputStream = assets.open("default_puzzles_set_21.txt")
        reader = BufferedReader(InputStreamReader(inputStream, Charset.forName("UTF-8")))
        jsonContent = ReaderStringUtil.readString(JsonConverter().fromReader(reader, String::class.java))
        defaultPuzzleHolder = JsonConverter().fromJson(jsonContent, DefaultPuzzleHolder::class.java)
        reader.close()
        puzzleDao.insertPuzzles(defaultPuzzleHolder.buildPuzzles())
        prefDao.putBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_21_DONE", true)
      }


      if (!prefDao.getBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_22_DONE")) {
        inputStream = assets.open("default_puzzles_set_22.txt")
        reader = BufferedReader(InputStreamReader(inputStream, Charset.forName("UTF-8")))
        jsonContent = ReaderStringUtil.readString(JsonConverter().fromReader(reader, String::class.java))
        defaultPuzzleHolder = JsonConverter().fromJson(jsonContent, DefaultPuzzleHolder::class.java)
        reader.close()
        puzzleDao.insertPuzzles(defaultPuzzleHolder.buildPuzzles())
        prefDao.putBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_22_DONE", true)
      }

      // Set 23 has no shortcut in the 1500-puzzle branch, and its flag is the one checked at the
      // top of the method, so it is written after every other set is done.
      if (!prefDao.getBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_23_DONE")) {
        inputStream = assets.open("default_puzzles_set_23.txt")
        reader = BufferedReader(InputStreamReader(inputStream, Charset.forName("UTF-8")))
        jsonContent = ReaderStringUtil.readString(JsonConverter().fromReader(reader, String::class.java))
        defaultPuzzleHolder = JsonConverter().fromJson(jsonContent, DefaultPuzzleHolder::class.java)
        reader.close()
        puzzleDao.insertPuzzles(defaultPuzzleHolder.buildPuzzles())
        prefDao.putBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_23_DONE", true)
      }

      // Runs only in a call that found set 23 unflagged at entry, after every set is in. If the
      // copy throws, set 23 is already flagged, so the retry takes the early return at the top and
      // does not attempt the copy again.
      StorageUtils.copyAssetFolder(this, "puzzle_images")
      // syncPuzzles gets true only here, right after a fresh import; the early-return path passes
      // false.
      UserHelper.syncPuzzles(true)


    } catch (e: Exception) {
      // reader refers to whichever set was opened last, or is null if no asset was opened in this
      // attempt.
      reader?.close()
      ErrorLogger.log(LauncherActivity::class.java.simpleName,e)

      // The retry calls this method again on the same background thread. Calls with iteration 0, 1
      // and 2 retry and the call with 3 only logs, so at most four attempts run. Each retry starts
      // again at the first unflagged set.
      if (iteration <= 2) {
        loadDefaultPuzzles(iteration + 1)
      }
    }catch (e: OutOfMemoryError) {
      // OutOfMemoryError is an Error, not an Exception, so the catch above does not take it; it
      // gets the same close, log and retry steps.
      reader?.close()
      // The logger receives a new Exception built from the error's message only, so the logged
      // stack trace is the one made at this line, not the error's own.
      ErrorLogger.log(LauncherActivity::class.java.simpleName,Exception(e.message))
      if (iteration <= 2) {
        loadDefaultPuzzles(iteration + 1)
      }
    }
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // setIntent makes getIntent return this newest intent; onCreate sends the first intent through
    // here too.
    setIntent(intent)
  }

  override fun onResume() {
    super.onResume()
    // A new timer is built on each resume for splashDuration minus elapsedMillis and ticks every
    // 50 ms, so a paused splash continues rather than restarting.
    if (!isTimerDisabled) {
      countDownTimer = object : CountDownTimer((splashDuration - elapsedMillis).toLong(),
          50) {
        override fun onTick(millisUntilFinished: Long) {
          // Elapsed time comes from the time left. With 400 ms left, elapsed is 1100 and progress
          // is 1100 / 15 = 73 by integer division.
          elapsedMillis = (splashDuration - millisUntilFinished).toInt()
          val progressBar = findViewById<TextProgressBar>(R.id.player_progress_bar)
          progressBar.progress = elapsedMillis / 15

        }

        override fun onFinish() {
          val progressBar = findViewById<TextProgressBar>(R.id.player_progress_bar)
          // Ticks stop before the count reaches zero, so the bar can end below 100; it is set to
          // full here.
          progressBar.progress = 100
          // Pinned to the full length, to match the completed bar.
          elapsedMillis = splashDuration
          val intent = Intent(this@LauncherActivity, HomeActivity::class.java)
          startActivity(intent)
          // Finishing removes the splash from the back stack, so going back from HomeActivity does
          // not return to it.
          finish()
        }
      }.start()
    }
  }

   override fun onPause() {
    super.onPause()
    // Cancelling stops the ticks and onFinish while the activity is paused. elapsedMillis keeps
    // the value from the last tick, so onResume goes on from there.
    if (countDownTimer != null) {
      countDownTimer!!.cancel()
    }
  }
}
