/*
 * Eight sound events with ids 1–8 and labels. valueOf resolves an id through a map built once and
 * throws a NullPointerException for ids outside 1–8.
 */
package com.selrivio.puzzle.unblockit.model

enum class SoundType(private val id: Int, private val description: String) {
MOVE(1, "Move Piece"),
WIN_GAME(2, "win Game"),
LOOSE_GAME(3, "Loose Game"),
CHAT(4, "Chat"),
BEAT(5, "beat"),
TICK(6, "tick"),
BEEP_NORMAL(7, "beep Normal"),
BEEP_FAST(8, "beep Fast");

/**
 * Returns the label untrimmed, unlike the other enums.
 */
fun description(): String {
    return description
}

fun id(): Int {
    return id
}

companion object {
    private val sounds = HashMap<Int, SoundType>()

    init {
        for (t in SoundType.values()) {
            sounds[t.id()] = t
        }
    }


    fun valueOf(id: Int): SoundType {
        return sounds[id]!!
    }
}}
