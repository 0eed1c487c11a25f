package kd.bos.olapServer.collections

interface IMutableIndexMap<K> : IImmutableIndexMap<K> {
    fun getOrAdd(key : K) : Int {
        // Uses no strategy, so missing keys are always added.
        return getOrAdd(key, null)
    }

    /**
     * Returns Int.MIN_VALUE when the key is absent and the strategy forbids adding.
     */
    fun getOrAdd(key : K, strategy : IGetOrAddStrategy?) : Int

    /**
     * 返回值不可能为0.
     */
    fun add(key : K): Int
}
