package kd.bos.olapServer.replication

/**
 * lsn管理器
 * @param nextWritePage 下一个写入页面的lsn
 */
abstract class LSNContext(@Volatile var nextWritePage : Long) {

}
