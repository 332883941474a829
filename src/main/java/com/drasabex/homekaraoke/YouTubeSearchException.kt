package com.drasabex.homekaraoke

/**
 * Carries an HTTP status code and reason with the message.
 */
internal class YouTubeSearchException(val httpCode: Int, val reason: String, message: String) : Exception(message)
