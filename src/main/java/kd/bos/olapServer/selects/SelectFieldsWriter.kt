/*
 * Writes one output row. It clears the shared buffer, then calls each column writer in order and
 * puts a comma between consecutive columns.
 */
package kd.bos.olapServer.selects

/**
 * 属性列写入器
 * @param writers       输出的列写入集合
 * @param sb     一行的内容
 */
class SelectFieldsWriter(
        private val writers: Array<ISelectFieldWriter>,
        private val sb: StringBuilder) {
    init {
        // At least one writer is required, because write calls writers[0] without a check.
        require(writers.isNotEmpty())
    }

    fun write() {
        // The buffer is cleared before each row so that rows do not run together.
        sb.setLength(0)
        writers[0].write()
        for (i in 1 until writers.size) {
            sb.append(',')
            writers[i].write()
        }
    }

}
