/*
 * Callback that receives the outcome of a cast load: a null error means success.
 */
package com.minelio.plugins.cast

interface CastLoadCallback {
    fun onCastResult(error: String?)
}
