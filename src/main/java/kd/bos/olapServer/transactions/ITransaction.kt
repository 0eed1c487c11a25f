package kd.bos.olapServer.transactions

/**
 * 事务
 */
interface ITransaction : IActivity{

    /**
     * 返回事务的状态
     */
    val state: TransactionStatus

    /**
     * 提交事务
     */
    fun commit()


    /**
     * 回滚事务
     */
    fun rollback()
}
