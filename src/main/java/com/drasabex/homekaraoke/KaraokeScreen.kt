/*
 * Declares fourteen plain enum constants for screens, with no properties or methods of their own.
 */
package com.drasabex.homekaraoke

internal enum class KaraokeScreen {
  HOME,
  QUICK_PICKS,
  RANKINGS,
  RANKING_DETAIL,
  NUMBER_INPUT,
  NUMBER_CATALOG,
  SEARCH,
  PHONE_REMOTE,
  HISTORY,
  PLAYLIST,
  QUEUE,
  SONG_DETAIL,
  PLAYBACK_SETTINGS,
  APP_UPDATE
}
