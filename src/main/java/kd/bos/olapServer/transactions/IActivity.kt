package kd.bos.olapServer.transactions

import java.io.Closeable

/**
 *
 * 所有操作的基类接口
 * <p>
 * 注意：
 * 继承此接口后，请使用use来确保资源的正确处理
 */
interface IActivity : Closeable{

    /**
     * The version this activity is participating in
     */
    val version: ITransactionVersion
}
