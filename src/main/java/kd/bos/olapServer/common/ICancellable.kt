/*
 * Contract for an operation that can be cancelled, keeping the exception that cancelled it.
 */
package kd.bos.olapServer.common

import java.util.concurrent.CancellationException

import kd.bos.olapServer.tools.Res

interface ICancellable {
    /**
     * 异常状态。
     */
    val exception: Exception?
    /**
     * 是否已取消。
     */
    val isCancel: Boolean
    /**
     * 取消
     */
    fun cancel() {
        // The no-argument form builds a CancellationException with a localized message.
        cancel(CancellationException(Res.format(Res.cancelCommadException_1)))
    }
    /**
     * 取消
     * @param ex 异常。
     */
    fun cancel(ex: Exception)
}
