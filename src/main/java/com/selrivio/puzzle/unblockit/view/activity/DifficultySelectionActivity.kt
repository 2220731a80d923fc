/*
 * Lets the player pick a puzzle category and a difficulty level, shows progress for each level,
 * and opens PuzzleListActivity with both choices. bindModeSelection is the main refresh: it wires
 * the three category cards, highlights the one matching the category field, and rebuilds the
 * difficulty cards from PuzzleDao's active and won counts. A tap on a category card goes through
 * applyCategory, which stores the choice and then calls bindModeSelection. A tap on an unlocked
 * level card goes through applyDisplayLevel, which only moves the highlight from the old card to
 * the new one. The two fields hold the current selection: they are reloaded in onCreate and
 * onResume and sent as ids when the start button's callback runs.
 */
package com.selrivio.puzzle.unblockit.view.activity

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.view.children

import app.ads.AdManager
import app.analytics.GoogleAnalytics
import app.data.PuzzleDao
import app.immersive.ImmersiveActivity
import app.media.ErrorLogger
import app.popup.ButtonAnimator

import com.selrivio.puzzle.unblockit.R
import com.selrivio.puzzle.unblockit.model.Callback
import com.selrivio.puzzle.unblockit.model.DisplayLevel
import com.selrivio.puzzle.unblockit.model.PuzzleCategory
import com.google.android.gms.ads.AdView

/**
 * Implements View.OnClickListener only for the start button, which onCreate registers with this
 * activity. The category and level cards get their own anonymous listeners in bindModeSelection.
 */
class DifficultySelectionActivity : ImmersiveActivity(), View.OnClickListener {

    /**
     * Holds the level that is currently highlighted. applyDisplayLevel compares against it to find
     * the card to un-highlight. onCreate and onResume overwrite this default with
     * DisplayLevel.selectedLevel().
     */
    private var displayLevel: DisplayLevel = DisplayLevel.BEGINNER
    /**
     * Holds the current category. bindModeSelection reads it to choose which card to highlight and
     * which PuzzleDao counts to show. onCreate and onResume overwrite this default with
     * PuzzleCategory.selectedCategory().
     */
    private var category: PuzzleCategory = PuzzleCategory.CHALLANGE_MODE

    /**
     * Updates the UI to reflect the currently chosen difficulty [level].
     */
    private fun applyDisplayLevel(level: DisplayLevel) {
        // The choice is stored through DisplayLevel first, and the field is updated only at the
        // end. This is why the loop below can still use the field to tell which card was selected
        // before.
        DisplayLevel.setDisplayLevel(level)
        // Update header
        val level_text = findViewById<TextView>(R.id.tv_difficulty_level)
        // The header shows the level name followed by the R.string.level text, joined by one
        // space. bindModeSelection builds the same text for the selected card, so the two stay in
        // step.
        level_text.setText(level.levelName() + " " + getString(R.string.level))

        // Refresh icons / highlight for difficulty cards
        val ll_level_container = findViewById<LinearLayout>(R.id.llDifficulty)
        // Only children tagged with a String are considered. bindModeSelection tags each inflated
        // level card with level.description(), so the tag is how a card is matched to its level.
        for (view in ll_level_container.children) {
            if (view.getTag() is String) {
                // The card for the new level gets the popup background and a visible check mark.
                if (level.description() == view.getTag() as String) {
                    val iv_level_bg = view.findViewById<ImageView>(R.id.ivDifficultyBg)
                    iv_level_bg.setImageDrawable(
                        getResources().getDrawable(R.drawable.t1_popup_bg_new)
                    )
                    val selected = view.findViewById<ImageView>(R.id.ivDifficultySelected)
                    selected.setVisibility(View.VISIBLE)
                } else if ((view.getTag() as String) == displayLevel.description()) {
                    val iv_level_bg = view.findViewById<ImageView>(R.id.ivDifficultyBg)
                    iv_level_bg.setImageDrawable(
                        getResources().getDrawable(R.drawable.t1_rounded_bg_disbaled)
                    )
                    val selected = view.findViewById<ImageView>(R.id.ivDifficultySelected)
                    selected.setVisibility(View.INVISIBLE)
                }
            }
        }
        // Assigned last because the loop above needs the previous value to find the old card.
        displayLevel = level
    }

    /**
     * Updates the UI when the player selects a puzzle [category].
     */
    private fun applyCategory(category: PuzzleCategory) {
        // Stored through PuzzleCategory before anything else, so that a later call to
        // PuzzleCategory.selectedCategory(), as in onResume, can return this choice.
        PuzzleCategory.setSelectedCategory(category)

        // Update header
        val category_text = findViewById<TextView>(R.id.tv_difficulty_mode)
        category_text.setText(category.categoryName())

        // Update category cards
        val cl_category_container = findViewById<ConstraintLayout>(R.id.llDifficulty_mode)
        // Walks the category cards by their String tags, which bindModeSelection sets to each
        // category's description().
        for (view in cl_category_container.children) {
            if (view.getTag() is String) {
                // The card whose tag matches the new category gets the popup background and check
                // mark. The image ids ending in 1, 2 and 3 belong to the challenge, relax and
                // timer cards.
                if (category.description() == view.getTag() as String) {
                    if (category == PuzzleCategory.CHALLANGE_MODE) {
                        val iv_mode_bg = view.findViewById<ImageView>(R.id.ivGameModeBg1)
                        iv_mode_bg.setImageDrawable(
                            getResources().getDrawable(R.drawable.t1_popup_bg_new)
                        )
                        val selected = view.findViewById<ImageView>(R.id.ivGameModeSelected1)
                        selected.setVisibility(View.VISIBLE)
                    } else if (category == PuzzleCategory.RELAX_MODE) {
                        val iv_mode_bg = view.findViewById<ImageView>(R.id.ivGameModeBg2)
                        iv_mode_bg.setImageDrawable(
                            getResources().getDrawable(R.drawable.t1_popup_bg_new)
                        )
                        val selected = view.findViewById<ImageView>(R.id.ivGameModeSelected2)
                        selected.setVisibility(View.VISIBLE)
                    } else {
                        val iv_mode_bg = view.findViewById<ImageView>(R.id.ivGameModeBg3)
                        iv_mode_bg.setImageDrawable(
                            getResources().getDrawable(R.drawable.t1_popup_bg_new)
                        )
                        val selected = view.findViewById<ImageView>(R.id.ivGameModeSelected3)
                        selected.setVisibility(View.VISIBLE)
                    }
                } else if ((view.getTag() as String) == this.category.description()) {
                    if (category == PuzzleCategory.CHALLANGE_MODE) {
                        val iv_mode_bg = view.findViewById<ImageView>(R.id.ivGameModeBg1)
                        iv_mode_bg.setImageDrawable(
                            getResources().getDrawable(R.drawable.t1_rounded_bg_disbaled)
                        )
                        val selected = view.findViewById<ImageView>(R.id.ivGameModeSelected1)
                        selected.setVisibility(View.INVISIBLE)
                    } else if (category == PuzzleCategory.RELAX_MODE) {
                        val iv_mode_bg = view.findViewById<ImageView>(R.id.ivGameModeBg2)
                        iv_mode_bg.setImageDrawable(
                            getResources().getDrawable(R.drawable.t1_rounded_bg_disbaled)
                        )
                        val selected = view.findViewById<ImageView>(R.id.ivGameModeSelected2)
                        selected.setVisibility(View.INVISIBLE)
                    } else {
                        val iv_mode_bg = view.findViewById<ImageView>(R.id.ivGameModeBg3)
                        iv_mode_bg.setImageDrawable(
                            getResources().getDrawable(R.drawable.t1_rounded_bg_disbaled)
                        )
                        val selected = view.findViewById<ImageView>(R.id.ivGameModeSelected3)
                        selected.setVisibility(View.INVISIBLE)
                    }
                }
            }
        }
        // After this assignment, bindModeSelection repaints all three category cards from the
        // field and rebuilds the level list. The highlight the user ends up seeing therefore comes
        // from that call.
        this.category = category

        // Refresh difficulty list to match the selected category
        bindModeSelection()
    }

    /**
     * Wires the mode card click listeners, highlights the selected mode and rebuilds the difficulty list.
     */
    private fun bindModeSelection() {
        // Each call looks up the three category cards, tags them, and attaches new listeners.
        // setOnClickListener replaces the listener set on an earlier call, so calling this
        // repeatedly does not stack handlers.
        val cl_challengeMode_selection =
            findViewById<ConstraintLayout>(R.id.cl_challengeMode_selection)
        // The tag is what applyCategory compares against each child of llDifficulty_mode.
        cl_challengeMode_selection.setTag(PuzzleCategory.CHALLANGE_MODE.description())

        // The field is assigned before applyCategory is called, and the analytics event is logged
        // afterwards. The event carries the category's description() as both of its last two
        // arguments.
        cl_challengeMode_selection.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                category = PuzzleCategory.CHALLANGE_MODE
                applyCategory(category)
                GoogleAnalytics.logItemEvent(
                    "ChallengeModeSelected",
                    "DifficultySelection",
                    category.description(),
                    category.description()
                )
            }
        })

        // Follows the same pattern as the challenge card: tag the card, then on a tap assign the
        // field, call applyCategory, and log an event.
        val cl_relexMode_selection = findViewById<ConstraintLayout>(R.id.cl_relexMode_selection)
        cl_relexMode_selection.setTag(PuzzleCategory.RELAX_MODE.description())
        cl_relexMode_selection.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                category = PuzzleCategory.RELAX_MODE
                applyCategory(category)
                GoogleAnalytics.logItemEvent(
                    "RelexModeSelected",
                    "DifficultySelection",
                    category.description(),
                    category.description()
                )
            }
        })

        // Follows the same pattern for the timer card. Each card logs its own event name.
        val cl_timerMode_selection = findViewById<ConstraintLayout>(R.id.cl_timerMode_selection)
        cl_timerMode_selection.setTag(PuzzleCategory.TIMER_MODE.description())
        cl_timerMode_selection.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                category = PuzzleCategory.TIMER_MODE
                applyCategory(category)
                GoogleAnalytics.logItemEvent(
                    "TimerModeSelected",
                    "DifficultySelection",
                    category.description(),
                    category.description()
                )
            }
        })

        // Each of the three blocks below paints one card as selected and the other two as
        // disabled. It also sets the check marks and the mode header text. Only the block whose
        // category equals the field runs.
        if (category == PuzzleCategory.CHALLANGE_MODE) {
            val iv_challengeMode_bg =
                cl_challengeMode_selection.findViewById<ImageView>(R.id.ivGameModeBg1)
            iv_challengeMode_bg.setImageDrawable(
                getResources().getDrawable(R.drawable.t1_popup_bg_new)
            )

            val iv_relexMode_bg =
                cl_relexMode_selection.findViewById<ImageView>(R.id.ivGameModeBg2)
            iv_relexMode_bg.setImageDrawable(
                getResources().getDrawable(R.drawable.t1_rounded_bg_disbaled)
            )

            val iv_timerMode_bg =
                cl_timerMode_selection.findViewById<ImageView>(R.id.ivGameModeBg3)
            iv_timerMode_bg.setImageDrawable(
                getResources().getDrawable(R.drawable.t1_rounded_bg_disbaled)
            )


            val selected_challengeMode =
                cl_challengeMode_selection.findViewById<ImageView>(R.id.ivGameModeSelected1)
            selected_challengeMode.setVisibility(View.VISIBLE)

            val selected_relexMode =
                cl_relexMode_selection.findViewById<ImageView>(R.id.ivGameModeSelected2)
            selected_relexMode.setVisibility(View.INVISIBLE)

            val selected_timerMode =
                cl_timerMode_selection.findViewById<ImageView>(R.id.ivGameModeSelected3)
            selected_timerMode.setVisibility(View.INVISIBLE)

            val tv_category =
                findViewById<TextView>(R.id.tv_difficulty_mode)
            tv_category.setText(PuzzleCategory.CHALLANGE_MODE.categoryName())

            // The scroll is posted so that it runs after layout, once the card's x position is
            // known. It scrolls sv_difficulty_mode so the selected card's left edge is at the
            // start.
            cl_challengeMode_selection.post(Runnable {
                val horizontal_scroll_view =
                    findViewById<HorizontalScrollView>(R.id.sv_difficulty_mode)
                horizontal_scroll_view.smoothScrollTo(
                    cl_challengeMode_selection.getX().toInt(),
                    horizontal_scroll_view.getY().toInt()
                )
            })
        }


        // Mirrors the challenge block, but the relax card is the one highlighted.
        if (category == PuzzleCategory.RELAX_MODE) {
            val iv_challengeMode_bg =
                cl_challengeMode_selection.findViewById<ImageView>(R.id.ivGameModeBg1)
            iv_challengeMode_bg.setImageDrawable(
                getResources().getDrawable(R.drawable.t1_rounded_bg_disbaled)
            )

            val iv_relexMode_bg =
                cl_relexMode_selection.findViewById<ImageView>(R.id.ivGameModeBg2)
            iv_relexMode_bg.setImageDrawable(
                getResources().getDrawable(R.drawable.t1_popup_bg_new)
            )

            val iv_timerMode_bg =
                cl_timerMode_selection.findViewById<ImageView>(R.id.ivGameModeBg3)
            iv_timerMode_bg.setImageDrawable(
                getResources().getDrawable(R.drawable.t1_rounded_bg_disbaled)
            )


            val selected_challengeMode =
                cl_challengeMode_selection.findViewById<ImageView>(R.id.ivGameModeSelected1)
            selected_challengeMode.setVisibility(View.INVISIBLE)

            val selected_relexMode =
                cl_relexMode_selection.findViewById<ImageView>(R.id.ivGameModeSelected2)
            selected_relexMode.setVisibility(View.VISIBLE)

            val selected_timerMode =
                cl_timerMode_selection.findViewById<ImageView>(R.id.ivGameModeSelected3)
            selected_timerMode.setVisibility(View.INVISIBLE)

            val tv_category =
                findViewById<TextView>(R.id.tv_difficulty_mode)
            tv_category.setText(PuzzleCategory.RELAX_MODE.categoryName())

            // Here the relax card is looked up again by id inside the posted runnable, rather than
            // using the captured local. It is the same view.
            cl_relexMode_selection.post(Runnable {
                val horizontal_scroll_view =
                    findViewById<HorizontalScrollView>(R.id.sv_difficulty_mode)
                horizontal_scroll_view.smoothScrollTo(
                    findViewById<ConstraintLayout>(
                        R.id.cl_relexMode_selection
                    ).getX().toInt(),
                    horizontal_scroll_view.getY().toInt()
                )
            })
        }

        // Mirrors the challenge block, but the timer card is the one highlighted.
        if (category == PuzzleCategory.TIMER_MODE) {
            val iv_challengeMode_bg =
                cl_challengeMode_selection.findViewById<ImageView>(R.id.ivGameModeBg1)
            iv_challengeMode_bg.setImageDrawable(
                getResources().getDrawable(R.drawable.t1_rounded_bg_disbaled)
            )

            val iv_relexMode_bg =
                cl_relexMode_selection.findViewById<ImageView>(R.id.ivGameModeBg2)
            iv_relexMode_bg.setImageDrawable(
                getResources().getDrawable(R.drawable.t1_rounded_bg_disbaled)
            )

            val iv_timerMode_bg =
                cl_timerMode_selection.findViewById<ImageView>(R.id.ivGameModeBg3)
            iv_timerMode_bg.setImageDrawable(
                getResources().getDrawable(R.drawable.t1_popup_bg_new)
            )


            val selected_challengeMode =
                cl_challengeMode_selection.findViewById<ImageView>(R.id.ivGameModeSelected1)
            selected_challengeMode.setVisibility(View.INVISIBLE)

            val selected_relexMode =
                cl_relexMode_selection.findViewById<ImageView>(R.id.ivGameModeSelected2)
            selected_relexMode.setVisibility(View.INVISIBLE)

            val selected_timerMode =
                cl_timerMode_selection.findViewById<ImageView>(R.id.ivGameModeSelected3)
            selected_timerMode.setVisibility(View.VISIBLE)

            val tv_category =
                findViewById<TextView>(R.id.tv_difficulty_mode)
            tv_category.setText(PuzzleCategory.TIMER_MODE.categoryName())

            cl_timerMode_selection.post(Runnable {
                val horizontal_scroll_view =
                    findViewById<HorizontalScrollView>(R.id.sv_difficulty_mode)
                horizontal_scroll_view.smoothScrollTo(
                    findViewById<ConstraintLayout>(
                        R.id.cl_timerMode_selection
                    ).getX().toInt(),
                    horizontal_scroll_view.getY().toInt()
                )
            })
        }

        // The level cards are rebuilt from scratch on every call. Without removeAllViews, each
        // category change or resume would add another full set of cards.
        val ll_level_container = findViewById<LinearLayout>(R.id.llDifficulty)
        ll_level_container.removeAllViews()

        // Both counts are fetched once for the current category and then looked up by difficulty
        // level inside the loop below.
        val totalPuzzlesByLevel = PuzzleDao.countActivePuzzlesByLevel(category)
        val wonPuzzlesByLevel = PuzzleDao.countWonPuzzlesByLevel(category)

        // Builds one card per display level. Each display level groups one or more difficulty
        // levels, whose counts are added together.
        for (level in DisplayLevel.displayLevels()) {

            var totalPuzzles = 0
            var puzzleWon = 0
            // A difficulty level with no entry in a map adds nothing. For example, active counts
            // of 10 and 5 with won counts of 3 and none give totalPuzzles 15 and puzzleWon 3.
            for (levels in level.difficultyLevels()) {
                val count = totalPuzzlesByLevel.get(levels)
                count?.let { totalPuzzles += it }
                val wcount = wonPuzzlesByLevel.get(levels)
                wcount?.let { puzzleWon += it }
            }

            // The card is inflated with attachToRoot false, so it is fully set up before it is
            // added to the container at the end of the loop.
            val levelView = layoutInflater.inflate(
                R.layout.difficulty_item,
                ll_level_container,
                false
            )
            val selected = levelView.findViewById<ImageView>(R.id.ivDifficultySelected)
            // Every card starts unchecked. Only the card matching displayLevel is switched to
            // visible further down.
            selected.setVisibility(View.INVISIBLE)

            // Card foreground
            val innerProgress = levelView.findViewById<View>(R.id.fgDifficultyMode)
            innerProgress.setBackground(
                getResources().getDrawable(R.drawable.t1_rounded_fg_small)
            )

            // Set backgrounds
            val iv_level_bg = levelView.findViewById<ImageView>(R.id.ivDifficultyBg)
            iv_level_bg.setImageDrawable(
                getResources().getDrawable(R.drawable.t1_rounded_bg_disbaled)
            )

            val iv_level_check = levelView.findViewById<ImageView>(R.id.ivDifficultySelected)
            iv_level_check.setImageDrawable(
                getResources().getDrawable(R.drawable.t1_selected)
            )

            // Set level colors
            val view_progress = levelView.findViewById<View>(R.id.puzzle_progress)
            // Sets the fill view to the accent color. It is recolored again below through its
            // mutated background drawable.
            view_progress.setBackgroundColor(getResources().getColor(R.color.t1_accent))

            // Level name
            val level_name = levelView.findViewById<TextView>(R.id.tvDifficulty)
            level_name.setText(level.levelName())

            val level_puzzle_count = levelView.findViewById<TextView>(R.id.tv_puzzle_progress)
            val level_puzzle_text =
                puzzleWon.toString() + "/" + totalPuzzles.toString()
            level_puzzle_count.setText(level_puzzle_text)

            // This is the same view as view_progress above.
            val progressBg = levelView.findViewById<View>(R.id.puzzle_progress)
            // mutate() gives this view its own copy of the drawable state, so recoloring it does
            // not change other views that share the same drawable resource. The color is applied
            // according to the drawable's concrete type; any other type is left as it is.
            val progressDrawable = progressBg.getBackground().mutate()
            if (progressDrawable is ShapeDrawable) {
                val paint = progressDrawable.getPaint()
                paint.setColor(
                    ContextCompat.getColor(
                        this,
                        R.color.t1_accent
                    )
                )
            } else if (progressDrawable is GradientDrawable) {
                progressDrawable.setColor(
                    ContextCompat.getColor(
                        this,
                        R.color.t1_accent
                    )
                )
            } else if (progressDrawable is ColorDrawable) {
                progressDrawable.setColor(
                    ContextCompat.getColor(
                        this,
                        R.color.t1_accent
                    )
                )
            }

            val greyBg = levelView.findViewById<View>(R.id.puzzle_progress_bg)
            // The grey track behind the fill is recolored the same way, using the grey color.
            val greyDrawable = greyBg.getBackground().mutate()
            if (greyDrawable is ShapeDrawable) {
                val paint = greyDrawable.getPaint()
                paint.setColor(
                    ContextCompat.getColor(
                        this,
                        R.color.grey
                    )
                )
            } else if (greyDrawable is GradientDrawable) {
                greyDrawable.setColor(
                    ContextCompat.getColor(
                        this,
                        R.color.grey
                    )
                )
            } else if (greyDrawable is ColorDrawable) {
                greyDrawable.setColor(
                    ContextCompat.getColor(
                        this,
                        R.color.grey
                    )
                )
            }


            val view_grey = levelView.findViewById<View>(R.id.puzzle_progress_bg)
            // Puts the mutated grey drawable back on the same view it was taken from.
            view_grey.setBackground(greyDrawable)

            var fillPercent = 0f
            // With no active puzzles the fill stays at 0. This avoids the 0/0 division. For 3 won
            // out of 15, fillPercent is 0.2.
            if (totalPuzzles != 0) {
                fillPercent = puzzleWon.toFloat() / (totalPuzzles).toFloat()
            }
            val constraintSet =
                ConstraintSet()
            // Copies the current constraints of clPuzzleProgress, sets puzzle_progress's width to
            // fillPercent of its parent, and applies the result back. For 0.2, the fill covers a
            // fifth of the track.
            constraintSet.clone(levelView.findViewById<ConstraintLayout>(R.id.clPuzzleProgress))
            constraintSet.constrainPercentWidth(
                R.id.puzzle_progress,
                fillPercent
            )
            constraintSet.applyTo(
                levelView.findViewById<ConstraintLayout>(
                    R.id.clPuzzleProgress
                )
            )

            // The tag lets applyDisplayLevel match this card by level.description().
            levelView.setTag(level.description())
            levelView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // A tap on a locked level, or on the level that is already selected, does
                    // nothing, so no analytics event is logged for it.
                    if (DisplayLevel.isLevelUnlocked(level) && displayLevel != level) {
                        applyDisplayLevel(level)
                        GoogleAnalytics.logItemEvent(
                            "DifficultySelected",
                            "DifficultySelection",
                            level.description(),
                            level.description()
                        )

                        // The scroll is posted so that it runs after any pending layout. It brings
                        // the tapped card's left edge to the start of sv_difficulty.
                        levelView.post(Runnable {
                            val horizontal_scroll_view =
                                findViewById<HorizontalScrollView>(R.id.sv_difficulty)
                            horizontal_scroll_view.smoothScrollTo(
                                levelView.getX().toInt(),
                                horizontal_scroll_view.getY().toInt()
                            )
                        })
                    }
                }
            })

            ll_level_container.addView(levelView)

            // Marks the card for the stored level as selected and updates the level header to
            // match. If displayLevel matches none of the levels, the header text is not changed
            // here.
            if (displayLevel == level) {
                val iv_level_bg = levelView.findViewById<ImageView>(R.id.ivDifficultyBg)
                iv_level_bg.setImageDrawable(
                    getResources().getDrawable(R.drawable.t1_popup_bg_new)
                )
                val selected = levelView.findViewById<ImageView>(R.id.ivDifficultySelected)
                selected.setVisibility(View.VISIBLE)
                val levelText = findViewById<TextView>(R.id.tv_difficulty_level)
                levelText.setText(level.levelName() + " " + getString(R.string.level))

                // The card has only just been added, so its x position is valid only after layout.
                // This is why the scroll is posted instead of run right away.
                levelView.post(Runnable {
                    val horizontal_scroll_view =
                        findViewById<HorizontalScrollView>(R.id.sv_difficulty)
                    horizontal_scroll_view.smoothScrollTo(
                        levelView.getX().toInt(),
                        horizontal_scroll_view.getY().toInt()
                    )
                })
            }
        }
    }

    /**
     * Sizes each category card to the available width divided by 2.25.
     */
    private fun sizeCategoryLayouts() {
        val metrics = DisplayMetrics()
        // From API 30 on, the display's real metrics are read. Earlier versions use the deprecated
        // default display's getMetrics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val display = getDisplay()
            display?.getRealMetrics(metrics)
        } else {
            @Suppress("DEPRECATION")
            val display = windowManager.defaultDisplay
            display.getMetrics(metrics)
        }
        // The padding_40 dimension is resolved to pixels and taken off the screen width before the
        // division.
        val padding = resources.getDimension(R.dimen.padding_40)
        val width = metrics.widthPixels - padding

        val cl_challengeMode_selection = findViewById<ConstraintLayout>(
            R.id.cl_challengeMode_selection
        )
        cl_challengeMode_selection.setVisibility(View.VISIBLE)
        var params =
            cl_challengeMode_selection.getLayoutParams()
        // Each card gets the remaining width divided by 2.25, so about two and a quarter cards fit
        // across. For example, 1080 px minus 120 px of padding is 960, and 960 / 2.25 gives 426
        // px.
        params.width = (width.toDouble() / 2.25).toInt()
        cl_challengeMode_selection.setLayoutParams(params)

        val cl_relexMode_selection = findViewById<ConstraintLayout>(
            R.id.cl_relexMode_selection
        )
        // The relax card gets the same width and is made visible, like the challenge card.
        cl_relexMode_selection.setVisibility(View.VISIBLE)
        params = cl_relexMode_selection.getLayoutParams()
        params.width = (width.toDouble() / 2.25).toInt()
        cl_relexMode_selection.setLayoutParams(params)

        val cl_timerMode_selection = findViewById<ConstraintLayout>(
            R.id.cl_timerMode_selection
        )
        // The timer card is sized last, with the same width.
        cl_timerMode_selection.setVisibility(View.VISIBLE)
        params = cl_timerMode_selection.getLayoutParams()
        params.width = (width.toDouble() / 2.25).toInt()
        cl_timerMode_selection.setLayoutParams(params)
    }

    override fun onClick(view: View) {
        // Only the start button is handled. Any other view passed in is ignored.
        if (view.getId() == R.id.tvStartGameCTA) {
            val tvStartGameCTA = findViewById<TextView>(R.id.tvStartGameCTA)
            // The next screen is launched from the animator's callback, not directly from the
            // click.
            ButtonAnimator.animateButton(tvStartGameCTA, this, object : Callback {
                override fun call(vararg params: Any?) {
                    val puzzleListIntent =
                        Intent(
                            this@DifficultySelectionActivity,
                            PuzzleListActivity::class.java
                        )
                    // Passes the level and category as ids, using keys defined by
                    // PuzzleListActivity. The values are read from the fields when the callback
                    // runs.
                    puzzleListIntent.putExtra(
                        PuzzleListActivity.displayLevelExtraKey,
                        displayLevel.id()
                    )
                    puzzleListIntent.putExtra(
                        PuzzleListActivity.categoryExtraKey,
                        category.id()
                    )
                    // The event label joins the category and level descriptions with an
                    // underscore.
                    GoogleAnalytics.logItemEvent(
                        "StartGameClicked",
                        "DifficultySelection",
                        category.description(),
                        category.description() + "_" + displayLevel.description()
                    )

                    startActivity(puzzleListIntent)
                }
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The orientation is fixed to portrait before super.onCreate and before the layout is
        // inflated.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_difficulty_selection)

        GoogleAnalytics.logSelectItem("DifficultySelectionScreen")
        // A failure while loading the banner is logged through ErrorLogger, and the rest of the
        // screen setup still runs.
        try {
            AdManager.loadBanner(
                findViewById<AdView>(R.id.adView),
                DifficultySelectionActivity::class.java.getSimpleName()
            )
        } catch (e: Exception) {
            ErrorLogger.log(
                DifficultySelectionActivity::class.java.getSimpleName(),
                e
            )
        }

        val start_game_cta = findViewById<TextView>(R.id.tvStartGameCTA)
        start_game_cta.setOnClickListener(this@DifficultySelectionActivity)

        // The fields are reloaded from the stored selections before bindModeSelection reads them.
        category = PuzzleCategory.selectedCategory()
        displayLevel = DisplayLevel.selectedLevel()
        bindModeSelection()

        // Runs after bindModeSelection. It sets the card widths and makes all three category cards
        // visible.
        sizeCategoryLayouts()
    }

    override fun onDestroy() {
        // The banner ad is destroyed before super.onDestroy.
        findViewById<AdView>(R.id.adView).destroy()
        super.onDestroy()
    }

    override fun onPause() {
        // The banner ad is paused before super.onPause. It is resumed again in onResume.
        findViewById<AdView>(R.id.adView).pause()
        super.onPause()
    }

    override fun onResume() {
        // onResume also runs right after onCreate on first launch, so the level list is built a
        // second time then. Reloading here means a selection stored while the screen was paused is
        // shown again.
        super.onResume()
        findViewById<AdView>(R.id.adView).resume()
        category = PuzzleCategory.selectedCategory()
        displayLevel = DisplayLevel.selectedLevel()
        bindModeSelection()
    }
}
