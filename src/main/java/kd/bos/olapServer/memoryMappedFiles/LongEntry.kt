/*
 * Hash map entry that carries a Long value.
 */
package kd.bos.olapServer.memoryMappedFiles

import kd.bos.olapServer.collections.HashMapEntry

class LongEntry(HashCode: Int, Next: Int, val value: Long) : HashMapEntry(HashCode, Next)
