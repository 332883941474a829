/*
 * Pairs the next auto-advance state with whether to move on.
 */
package com.drasabex.homekaraoke

data class AutoAdvanceResumeResult(
    val state: AutoAdvanceState,
    val shouldAdvance: Boolean,
)
