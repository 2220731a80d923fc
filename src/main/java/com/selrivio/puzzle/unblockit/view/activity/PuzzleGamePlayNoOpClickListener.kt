/*
 * Ignores every click; one shared instance is kept in the companion.
 */
package com.selrivio.puzzle.unblockit.view.activity

import android.view.View

internal class PuzzleGamePlayNoOpClickListener : View.OnClickListener {

  override fun onClick(view: View?) {
  }

  companion object {
    val instance = PuzzleGamePlayNoOpClickListener()
  }
}
