/*
 * A Closeable data holder that adds a force operation.
 */
package kd.bos.olapServer.collections

import java.io.Closeable

interface IDataContainer : Closeable {
    fun force()
}
