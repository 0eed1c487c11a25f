/*
 * A restorable part that decodes its own content with the given LZMA decoder.
 */
package kd.bos.olapServer.backup

import SevenZip.Compression.LZMA.Decoder

interface IRecoveryItem {
    fun recovery(decoder: Decoder)
}
