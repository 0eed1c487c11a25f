/*
 * Exposes containers by index through a plain getter and a get-or-add variant, along with the
 * first container, the last container and the container count.
 */
package kd.bos.olapServer.collections

interface IBigListProvider<TContainer>{
    val containerCount: Int

    fun getContainer(containerIndex: Int):TContainer

    fun getOrAddContainer(containerIndex: Int):TContainer

    val firstContainer : TContainer

    val lastContainer : TContainer
}
