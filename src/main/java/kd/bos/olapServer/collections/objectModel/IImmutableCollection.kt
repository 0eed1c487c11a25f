package kd.bos.olapServer.collections.objectModel

/**
 * 不可修改的列表
 */
interface IImmutableCollection<E> : Iterable<E> {
    /***
     * 根据索引取值
     * @param index index 位置索引
     */
    operator fun get(index: Int): E

    /***
     * 元素列表的长度
     */
    val count: Int

}
