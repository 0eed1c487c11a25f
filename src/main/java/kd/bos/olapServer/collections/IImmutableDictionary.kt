package kd.bos.olapServer.collections

interface IImmutableDictionary<K : Any,E : Any> {

    /**
     * Returns null when the key is absent.
     */
    fun tryGetValue(key : K) : E?
}
