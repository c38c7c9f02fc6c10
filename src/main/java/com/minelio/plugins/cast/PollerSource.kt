package com.minelio.plugins.cast

import java.io.IOException

/**
 * What [StatusPoller] needs from its data source.
 */
internal fun interface PollerSource {
    /**
     * A null result skips that tick without calling onStatus.
     */
    @Throws(IOException::class)
    fun getStatus(device: NativeDevice): CastStatus?
}
