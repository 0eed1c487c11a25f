/*
 * Defines the top-level constant segmentBitCapacity, which Java reaches through the class
 * IRoaringSegmentKt.
 */
@file:JvmName("IRoaringSegmentKt")

package kd.bos.olapServer.memoryMappedFiles

const val segmentBitCapacity = 65536
