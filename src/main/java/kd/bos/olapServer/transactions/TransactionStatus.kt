/*
 * Lists the three transaction states, each with a one-byte code for storing the state;
 * byteToTranStatus turns a stored byte back into its state.
 */
package kd.bos.olapServer.transactions

import kd.bos.olapServer.tools.Res

enum class TransactionStatus private constructor(val code:Byte) {
    /**
     * 初始化，事务激活
     */
    Active(1.toByte()),  // Initialized, transaction activey

    /**
     * 提交成功
     */
    Committed(2.toByte()),     // Committed successfully


    /**
     * 回滚成功
     */
    Aborted(3.toByte());       // Aborted, transaction rolledback


    companion object {

        /**
         * Codes 1, 2 and 3 give Active, Committed and Aborted; any other byte, such as 0, throws a
         * not-supported exception carrying that value.
         */
        fun byteToTranStatus(value: Byte): TransactionStatus {
            val status = if(value == TransactionStatus.Active.code)
                TransactionStatus.Active
            else if (value == TransactionStatus.Committed.code)
                TransactionStatus.Committed
            else if (value == TransactionStatus.Aborted.code)
                TransactionStatus.Aborted
            else
                throw Res.getNotSupportedException(Res.TranStatusException_1, value)

            return status
        }
    }

}
