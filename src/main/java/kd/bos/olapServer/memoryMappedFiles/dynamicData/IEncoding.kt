/*
 * Converts values to int codes, using an EncodeContext for byte output, and decodes bytes or codes
 * back.
 */
package kd.bos.olapServer.memoryMappedFiles.dynamicData

interface IEncoding {
    fun encode(value: Any?, ctx: EncodeContext): Int
    fun decode(byteArray: ByteArray, len:Int): Any
    fun decode(zipInt: Int):Any
}
