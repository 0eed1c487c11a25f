/*
 * Bit arithmetic on LSNs. The low 13 bits give the offset within a page, and the low 24 bits give
 * the offset within a redo file. Steps use RedoPage.bufferSize and RedoFile.fileSize, and -1 means
 * no earlier page or file exists.
 */
package kd.bos.olapServer.replication

object LSNUtil {
    fun pageLSN(lsn : Long) = lsn and 0x1fffL.inv()

    fun fileLSN(lsn : Long) = lsn and 0xffffffL.inv()

    fun prePageLSN(lsn : Long) : Long {
        val currentLsn = pageLSN(lsn)
        // After rounding, only the very first page falls in this range.
        if (currentLsn in 0..8191) return -1
        return currentLsn - RedoPage.bufferSize
    }

    fun nextPageLSN(lsn : Long) = pageLSN(lsn) + RedoPage.bufferSize

    fun nextFileLSN(lsn : Long) = fileLSN(lsn) + RedoFile.fileSize

    fun prevFileLSN(lsn : Long, count : Long) : Long{
        // Returns -1 when fewer than count files precede this one.
        if (fileLSN(lsn) < count * RedoFile.fileSize) return -1 else return fileLSN(lsn) - count * RedoFile.fileSize
    }

    //lsn是否位于redo文件的起始位置
    internal fun isFileLSN(lsn : Long) = ((lsn and 0xffffff) == 0L)

    fun isFirstPage(lsn : Long) = ((lsn and 0xffe000) == 0L)

    fun getPageStartPosition(lsn : Long) = lsn and 0xffe000

    fun getLsnPositionInFile(lsn : Long) = lsn and 0xffffff

    /**
     * The file number (lsn >>> 24, at most 10 hex digits) is zero-padded to 10 uppercase digits,
     * with underscores before the 3rd and 7th. For example, lsn 0x1000000 gives 00_0000_0001.redo.
     */
    fun getFileName(lsn : Long) : String{
        if (isFileLSN(lsn)) {
            val hex = java.lang.Long.toUnsignedString(lsn ushr 24, 16).uppercase()
            var counter = -2
            val builder = StringBuilder()
            for (i in 0 until 10 - hex.length) {
                if (counter % 4 == 0)
                    builder.append('_')
                counter++
                builder.append('0')
            }
            for (c in hex) {
                if (counter % 4 == 0)
                    builder.append('_')
                counter++
                builder.append(c)
            }
            return builder.append(".redo").toString()
        } else {
            throw IllegalArgumentException("unexpected lsn: " + lsn)
        }
    }


    /**
     * Only underscores are stripped before hex parsing, so the .redo suffix must already be
     * removed. For example, "00_0000_0001" with offset 0x100 gives 0x1000100.
     */
    fun getLsnByFileName(fileName: String, offset: Long) : Long {
        return (java.lang.Long.valueOf(fileName.replace("_", ""), 16) shl 24) + offset
    }
}
