/*
 * Two-outcome listener; neither success nor failure carries any data.
 */
package com.selrivio.puzzle.unblockit.model

interface SyncCallback {
    fun success()
    fun failure()
}
