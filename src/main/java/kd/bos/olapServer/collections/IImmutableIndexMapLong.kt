package kd.bos.olapServer.collections

interface IImmutableIndexMapLong<K : Any> {

    /**
     * 0是无效值
     */
    fun getKeyIndex(key : K) : Long
}
