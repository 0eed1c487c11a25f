package kd.bos.olapServer.collections

/**
 * Base for chained hash entries; next holds the index of the following entry in the same bucket,
 * with -1 ending the chain.
 */
open class HashMapEntry(
        var hashCode : Int = 0,
        var next : Int = -1
)
{
}
