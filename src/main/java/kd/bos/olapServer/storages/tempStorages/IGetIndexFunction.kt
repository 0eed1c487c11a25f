package kd.bos.olapServer.storages.tempStorages

/**
 * Maps an item to its container index.
 */
fun interface IGetIndexFunction<in E>{
    fun invoke(item: E):Int
}
