/*
 * Kind of each backed-up file, with its stored integer code.
 */
package kd.bos.olapServer.backup

enum class BackupFileType(val value: Int) {
    MetaData(0),

    Keys(1),

    MeasureMain(2),

    OtherFile(3)
}
