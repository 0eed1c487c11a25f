/*
 * Runs block with a ManagedResourceList over a fresh list; if an Exception escapes, each
 * AutoCloseable in that list is closed and the exception rethrown, while on success nothing is
 * closed.
 */
package kd.bos.olapServer.common

inline fun <T> createManagedResource(block: (ManagedResourceList) -> T): T {
    val list = ArrayList<AutoCloseable>()
    val resources = ManagedResourceList(list)
    try {
        return block(resources)
    } catch (ex: Exception) {
        for (res in list) {
            res.close()
        }
        throw ex
    }
}
