/*
 * Hash map entry pairing a segment key with its info, plus the inherited hashcode and chain link.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmapsV3

import kd.bos.olapServer.collections.HashMapEntry

class MinSegmentMapEntry(
        val key: MinSegmentMapKey,
        val info: MinSegmentInfo,
        hashcode: Int = 0,
        next: Int = -1
) : HashMapEntry(hashcode, next)
