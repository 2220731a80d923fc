/*
 * Describes every shape a piece can take: a single cell, horizontal pieces one row high and two to
 * six wide, and vertical pieces one column wide and two to six high. Each constant supplies its
 * width, height, length, direction of movement and drawable. Each also carries an integer id that
 * the companion maps back to the constant. blockSize picks a constant from an orientation flag and
 * a length. valueOf turns a stored id into a constant, as Block's blockSizeId setter does.
 */
package com.selrivio.puzzle.unblockit.model

import androidx.annotation.DrawableRes
import com.selrivio.puzzle.unblockit.R
import java.util.HashMap

enum class BlockSize(private val id: Int, private val description: String) {

    /**
     * The only size whose direction is VerticalHorizontal. Ids run from 1 to 11, with horizontal
     * sizes at 2 to 6 and vertical ones at 7 to 11.
     */
    OneXOne(1, "VerticalHorizontal") {
        override fun blockWidth(): Int {
            return 1
        }

        override fun blockHeight(): Int {
            return 1
        }

        override fun blockLength(): Int {
            return 1
        }

        override fun directionType(): DirectionType {
            return DirectionType.VerticalHorizontal
        }

        @DrawableRes
        override fun blockImg(): Int {
            return R.drawable.block3_vertical
        }
    },

    OneXTwo(2, "Horizontal") {
        override fun blockWidth() = 2
        override fun blockHeight() = 1
        override fun blockLength() = 2
        override fun directionType(): DirectionType {
            return DirectionType.Horizontal
        }

        @DrawableRes
        override fun blockImg(): Int {
            return R.drawable.block2_horizontal
        }
    },

    OneXThree(3, "Horizontal") {
        override fun blockWidth() = 3
        override fun blockHeight() = 1
        override fun blockLength() = 3
        override fun directionType(): DirectionType {
            return DirectionType.Horizontal
        }

        @DrawableRes
        override fun blockImg(): Int {
            return R.drawable.block3_horizontal
        }
    },

    OneXFour(4, "Horizontal") {
        override fun blockWidth() = 4
        override fun blockHeight() = 1
        override fun blockLength() = 4
        override fun directionType(): DirectionType {
            return DirectionType.Horizontal
        }

        @DrawableRes
        override fun blockImg(): Int {
            return R.drawable.block3_vertical
        }
    },

    OneXFive(5, "Horizontal") {
        override fun blockWidth() = 5
        override fun blockHeight() = 1
        override fun blockLength() = 5
        override fun directionType(): DirectionType {
            return DirectionType.Horizontal
        }

        @DrawableRes
        override fun blockImg(): Int {
            return R.drawable.block3_vertical
        }
    },

    OneXSix(6, "Horizontal") {
        override fun blockWidth() = 6
        override fun blockHeight() = 1
        override fun blockLength() = 6
        override fun directionType(): DirectionType {
            return DirectionType.Horizontal
        }

        @DrawableRes
        override fun blockImg(): Int {
            return R.drawable.block3_vertical
        }
    },

    TwoXOne(7, "Vertical") {
        override fun blockWidth() = 1
        override fun blockHeight() = 2
        override fun blockLength() = 2
        override fun directionType(): DirectionType {
            return DirectionType.Vertical
        }

        @DrawableRes
        override fun blockImg(): Int {
            return R.drawable.block2_vertical
        }
    },

    ThreeXOne(8, "Vertical") {
        override fun blockWidth() = 1
        override fun blockHeight() = 3
        override fun blockLength() = 3
        override fun directionType(): DirectionType {
            return DirectionType.Vertical
        }

        @DrawableRes
        override fun blockImg(): Int {
            return R.drawable.block3_vertical
        }
    },

    FourXOne(9, "Vertical") {
        override fun blockWidth() = 1
        override fun blockHeight() = 4
        override fun blockLength() = 4
        override fun directionType(): DirectionType {
            return DirectionType.Vertical
        }

        @DrawableRes
        override fun blockImg(): Int {
            return R.drawable.block3_vertical
        }
    },

    FiveXOne(10, "Vertical") {
        override fun blockWidth() = 1
        override fun blockHeight() = 5
        override fun blockLength() = 5
        override fun directionType(): DirectionType {
            return DirectionType.Vertical
        }

        @DrawableRes
        override fun blockImg(): Int {
            return R.drawable.block3_vertical
        }
    },

    SixXOne(11, "Vertical") {
        override fun blockWidth() = 1
        override fun blockHeight() = 6
        override fun blockLength() = 6
        override fun directionType(): DirectionType {
            return DirectionType.Vertical
        }

        @DrawableRes
        override fun blockImg(): Int {
            return R.drawable.block3_vertical
        }
    };

    /**
     * Returns the raw text, which in every constant names the same direction as directionType.
     */
    fun description(): String {
        return description
    }

    fun id(): Int {
        return id
    }

    @DrawableRes
    abstract fun blockImg(): Int

    abstract fun blockWidth(): Int

    abstract fun blockHeight(): Int

    /**
     * In every constant this equals the larger of blockWidth and blockHeight, which is the number
     * of cells the piece covers.
     */
    abstract fun blockLength(): Int

    abstract fun directionType(): DirectionType


    companion object {

        private val sizes: HashMap<Int, BlockSize> = HashMap()

        /**
         * A matched value of true selects the horizontal size and false the vertical one, while a
         * length of 1 gives OneXOne either way. Any length outside 1 to 5, including 0, negative
         * values and values above 6, falls to a six-cell size. For example, blockSize(true, 9)
         * returns OneXSix and blockSize(false, 3) returns ThreeXOne, whose id is 8.
         */
        fun blockSize(matched: Boolean, length: Int): BlockSize {
            return when (length) {
                1 -> OneXOne
                2 -> if (matched) {
                    OneXTwo
                } else {
                    TwoXOne
                }
                3 -> if (matched) {
                    OneXThree
                } else {
                    ThreeXOne
                }

                4 -> if (matched) {
                    OneXFour
                } else {
                    FourXOne
                }

                5 -> if (matched) {
                    OneXFive
                } else {
                    FiveXOne
                }

                else -> if (matched) {
                    OneXSix
                } else {
                    SixXOne
                }
            }
        }

        /**
         * Returns null for any id outside 1 to 11. It takes an Int, so it does not clash with the
         * enum's generated valueOf(String).
         */
        fun valueOf(id: Int): BlockSize? {
            return sizes[id]
        }

        /**
         * Runs once, when the companion is first used, and sizes is declared above it, so the map
         * exists before it is filled. A repeated id throws here and fails class initialization
         * rather than letting a later constant overwrite an earlier one.
         */
        init {
            for (size in values()) {
                if (sizes[size.id] != null) {
                    throw java.lang.RuntimeException("Duplicate id: " + size.id)
                }
                sizes[size.id] = size
            }
        }
    }
}
