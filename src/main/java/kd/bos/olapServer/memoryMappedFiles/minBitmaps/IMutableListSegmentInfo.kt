package kd.bos.olapServer.memoryMappedFiles.minBitmaps

import kd.bos.olapServer.collections.IMutableCanSetListLong

//可变 - 分段信息。
interface IMutableListSegmentInfo : IImmutableListSegmentInfo, IMutableCanSetListLong
