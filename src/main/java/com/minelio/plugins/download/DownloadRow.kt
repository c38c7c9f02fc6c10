/*
 * Manifest entry that DownloadPlugin stores once a transfer succeeds.
 */
package com.minelio.plugins.download

/**
 * size holds the finished file's byte length when it is recorded.
 */
internal data class DownloadRow(
    val trackId: Long,
    val serverId: String,
    val localPath: String,
    val size: Long
)
