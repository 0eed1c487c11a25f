package kd.bos.olapServer.collections

interface IImmutableSet<TKey : Any> {
    /**
     * Membership test only; no mutation.
     */
    fun contains(key:TKey) : Boolean

}
