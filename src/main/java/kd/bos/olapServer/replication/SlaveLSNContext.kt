/*
 * Extends the LSN context with a volatile replay read position.
 */
package kd.bos.olapServer.replication

class SlaveLSNContext(start : Long, end : Long) : LSNContext(end) {
    //redo所读到的的下一页LSN
    @Volatile var nextReadPage: Long = start
}
