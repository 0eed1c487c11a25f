package kd.bos.olapServer.transactions

/**
 * 事务版本信息
 */
interface ITransactionVersion{

	/**
	 * 事务id
	 */
	val id:Long

	/**
	 * 是否已关闭，关闭后不能用
	 */
	val isClosed:Boolean
}
