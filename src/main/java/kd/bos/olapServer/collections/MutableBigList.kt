/*
 * Appends elements across fixed-size containers that the provider creates on demand.
 */
package kd.bos.olapServer.collections

internal open class MutableBigList<TElement, TContainer : IMutableList<TElement>>(
        provider: IBigListProvider<TContainer>, containerMaxSize: Int) :
        ImmutableBigList<TElement, TContainer>(provider, containerMaxSize), IMutableList<TElement>, IDataContainer {

    override fun add(value: TElement): Int {
        val addIndex = this.count
        // With containerMaxSize 1000, index 2500 goes to container 2; _count advances only after
        // that add returns.
        provider.getOrAddContainer(addIndex / containerMaxSize).add(value)
        _count = addIndex + 1
        return addIndex
    }

    /**
     * Flushes only when the provider is itself an IDataContainer.
     */
    override fun force() {
        (provider as? IDataContainer)?.force()
    }
}
