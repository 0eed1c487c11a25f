/*
 * Collects the AutoCloseable objects passed through put into a list supplied by the caller, while
 * put returns its argument unchanged.
 */
package kd.bos.olapServer.common

class ManagedResourceList(private val resources: MutableList<AutoCloseable>) {


    fun <T> put(resource: T): T {
        if (resource is AutoCloseable) {
            resources.add(resource);
        }
        return resource;
    }

    /**
     * The resources recorded so far.
     */
    val rs: List<AutoCloseable>
        get() = resources
}
