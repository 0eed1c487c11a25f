/*
 * Lists the redo record kinds with their codes and maps a decoded 3-bit type field back to one of
 * them.
 */
package kd.bos.olapServer.replication

import kd.bos.olapServer.tools.Res

/*  2 bytes -->  type:2^13      */
enum class RedoType(val code: Byte) {
    INSERT(0x1), UPDATE(0x2), METADATA(0x3), CubeRecover(0x04), TranStatus(0x05);

    companion object {
        /**
         * Values 0, 6 and 7 fit in the 3-bit field but throw a not-supported exception.
         */
        fun byteToRedoType(value: Int): RedoType {
            return when (value) {
                0x1 -> INSERT
                0x2 -> UPDATE
                0x3 -> METADATA
                0x4 -> CubeRecover
                0x5 -> TranStatus
                else -> throw Res.getNotSupportedException(Res.redoTypeException_1, value)
            }
        }
    }
}
