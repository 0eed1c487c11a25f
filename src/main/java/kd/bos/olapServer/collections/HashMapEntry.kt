package kd.bos.olapServer.collections

/**
 * Base for chained hash entries; Next holds the index of the following entry in the same bucket,
 * with -1 ending the chain.
 */
open class HashMapEntry(
        var HashCode : Int = 0,
        var Next : Int = -1
)
{
}
