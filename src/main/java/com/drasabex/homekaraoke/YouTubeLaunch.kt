package com.drasabex.homekaraoke

/**
 * Enum of five values, SMARTTUBE through NONE.
 */
enum class YouTubeLaunch { SMARTTUBE, TV_APP, MOBILE_APP, OTHER, NONE }
