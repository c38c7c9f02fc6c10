/*
 * Describes one discovered cast target: identity, type, network address, optional location URL and
 * online flag.
 */
package com.minelio.plugins.cast

data class NativeDevice(
    val id: String,
    val type: String,
    val name: String,
    val host: String,
    val port: Int,
    val locationUrl: String? = null,
    val online: Boolean = true
)
