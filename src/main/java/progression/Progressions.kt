package progression

/**
 * Calculates the final element of the progression from [start] to [end] with the given [step].
 */
public fun progressionLastElement(start: Int, end: Int, step: Int): Int = when {
    // Takes 0 to 10 by 3, for example: 10 - mod(1 - 0, 3) = 9, the last value reached.
    step > 0 -> if (start >= end) end else end - progressionDistance(end, start, step)
    step < 0 -> if (start <= end) end else end + progressionDistance(start, end, -step)
    else -> throw IllegalArgumentException("Step is zero.")
}

private fun progressionDistance(from: Int, to: Int, step: Int): Int {
    return mod(mod(from, step) - mod(to, step), step)
}

private fun mod(a: Int, b: Int): Int {
    val mod = a % b
    // % keeps the dividend's sign, so -1 % 3 is -1; adding b gives 2, within 0 until b.
    return if (mod >= 0) mod else mod + b
}
