/*
 * Holds file-extension strings for storage formats; the three segment entries share one value.
 */
package kd.bos.olapServer.storages.selectors

object ExtensionTypes {
    val basicDataType = "bdat"
    val roaringDataType = "rdat"
    val roaringSegType = "segment"
    val minDataType= "mdat"
    val minSegType = "segment"
    val minV2DataType = "mv2dat"
    val minV2SegType = "segment"
    val minV3Type = "mv3dat"
}
