/*
 * Tracks master-side LSN progress; the volatile fields expose the last flushed merged page and the
 * last slave-acknowledged LSN across threads.
 */
package kd.bos.olapServer.replication

import kd.bos.olapServer.common.INVALID_LSN

class MasterLSNContext(start:Long):LSNContext(start)
{
    //最后一次合并且master刷盘的页面
    @Volatile
    var currentPage:Long=start

    //最后一次和slave完成同步的LSN
    @Volatile
    var lastACKLSN:Long= INVALID_LSN

    override fun toString(): String {
        return "current=${currentPage},write=${nextWritePage},last=${lastACKLSN}"
    }
}
