package kd.bos.olapServer.collections.objectModel

/**
 * Read-only collection whose items can also be looked up by key; get throws for a missing key,
 * tryGet returns null.
 */
interface IImmutableKeyedCollection<TKey, TValue> : IImmutableCollection<TValue> {

    /**
     * 根据键索引取值
     * @param key 键值
     * @return TValue
     */
    operator fun get(key: TKey): TValue

    /**
     * 尝试取值
     */
    fun tryGet(key: TKey): TValue?
}
