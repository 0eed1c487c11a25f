/*
 * Value key of member id and segment index; two keys are equal only when both fields match.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmapsV3

class MinSegmentMapKey(val memberId:Int,val segmentIndex:Int){
    override fun equals(other: Any?): Boolean {
        return other is MinSegmentMapKey
                && memberId == other.memberId
                && segmentIndex == other.segmentIndex
    }

    /**
     * Equals segmentIndex + memberId * 65599, so memberId 1 and segmentIndex 2 give 2 + 64 + 65536
     * - 1 = 65601.
     */
    override fun hashCode(): Int = segmentIndex + (memberId shl 6) + (memberId shl 16) - memberId

    override fun toString(): String  = "memberId : $memberId, segmentIndex : $segmentIndex"
}
