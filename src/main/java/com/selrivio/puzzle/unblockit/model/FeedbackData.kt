/*
 * Holds a user's email address and the text of their feedback.
 */
package com.selrivio.puzzle.unblockit.model

class FeedbackData(val email: String, val feedback: String)
