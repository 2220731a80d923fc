/*
 * Lists the movement directions a piece can have, each with a numeric id and a label.
 */
package com.selrivio.puzzle.unblockit.model

enum class DirectionType(
  private val id: Int,
  private val description: String
) {
  Horizontal(1, "Horizontal"),
  Vertical(2, "Vertical"),
  VerticalHorizontal(3, "VerticalHorizontal");

  fun id(): Int {
    return id
  }

  fun description(): String {
    return description
  }
}
