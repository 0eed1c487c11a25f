/*
 * A hash map entry that carries a BigInteger value with the hash code and next link of
 * HashMapEntry.
 */
package kd.bos.olapServer.memoryMappedFiles

import java.math.BigInteger
import kd.bos.olapServer.collections.HashMapEntry

class BigIntegerEntry(HashCode: Int, Next: Int, val value: BigInteger) : HashMapEntry(HashCode, Next)
