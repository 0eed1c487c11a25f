package kd.bos.olapServer.transactions

/**
 *
 * 读操作的事务展示接口
 */
interface IReadActivity : IActivity{
}
