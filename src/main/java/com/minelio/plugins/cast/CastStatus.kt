/*
 * Immutable snapshot of one device's playback position, duration, player state, volume and track.
 */
package com.minelio.plugins.cast

data class CastStatus(
    val deviceId: String,
    val currentTime: Double,
    val duration: Double,
    val playerState: String,
    val volume: Double? = null,
    val trackId: String? = null
)
