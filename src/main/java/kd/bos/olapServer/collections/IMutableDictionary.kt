/*
 * A writable dictionary whose convenience addOrUpdate overloads all delegate to the four-argument
 * form, which returns an Int.
 */
package kd.bos.olapServer.collections

interface IMutableDictionary<K, E> : IImmutableDictionaryEx<K, E> {

    fun addOrUpdate(key : K, value : E) : Int
    {
        // The plain overload passes neither a strategy nor an observer.
        return this.addOrUpdate(key, value, null, null)
    }

    /**
     * 有dataObserver要避免递归了
     */
    fun addOrUpdate(key : K, value : E,
                    strategy : IAddOrUpdateStrategy<E>?,
                    dataObserver : IMutableDictionaryObserver<K, E>?) : Int

    fun addOrUpdate(key : K, value : E, strategy : IAddOrUpdateStrategy<E>) : Int
    {
        // This overload passes the strategy but no observer.
        return this.addOrUpdate(key, value, strategy, null)
    }

}
