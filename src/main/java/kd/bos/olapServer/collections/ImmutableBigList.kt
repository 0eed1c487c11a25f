/*
 * Presents one read-only indexed list spread over the fixed-capacity containers that a provider
 * hands out. The total count is computed once at construction from the number of containers and
 * the size of the last one. Each indexed access turns a global index into a container number and
 * an offset inside that container. Closing the list closes the provider when it supports it.
 */
package kd.bos.olapServer.collections

import java.io.Closeable
import java.io.IOException
import kd.bos.olapServer.tools.Res

/**
 * 大数组类，由多个容器组成作为存储，每个容器最多存放containerMaxSize个元素。
 */
open class ImmutableBigList<TElement, TContainer : IImmutableList<out TElement>>
    /**
     * 由provider提供的容器构建大数组。
     */
    (provider: IBigListProvider<out TContainer>,
     /**
      * 每个容器的最大元素数（容量）.
      */
     protected val containerMaxSize: Int) : IImmutableList<TElement>, Closeable {

    /**
     * 提供者，负责提供所有容器
     */
    protected val provider: IBigListProvider<TContainer>

    /**
     * 元素总数。
     */
    protected var _count: Int = 0

    init {
        // Casts away the out projection so the field can be typed with TContainer; the shown code
        // only reads containers from the provider.
        this.provider = provider as IBigListProvider<TContainer>
        // Assumes every container but the last is full: with 3 containers, containerMaxSize 1000
        // and 250 in the last, count is 2*1000+250 = 2250.
        _count = if (this.provider.containerCount == 0) 0 else (this.provider.containerCount - 1) * containerMaxSize + this.provider.lastContainer.count
    }

    final override val count: Int
        get() = _count

    /**
     * 根据整个大数组内的index找到所在容器及容器内的相对index，并以二者调用func
     */
    protected inline operator fun <R> invoke(index: Int, func: (s: TContainer, index: Int) -> R): R {
        // Indices below containerMaxSize go straight to the first container, skipping the count
        // check and the provider lookup.
        if (index in 0 until containerMaxSize) return func(this.provider.firstContainer, index)
        if (index !in 0 until _count) throw Res.getIndexOutOfBoundsException(Res.commonException_2, index, count)
        // With containerMaxSize 1000, index 2100 maps to container 2 at offset 100.
        val container = this.provider.getContainer(index.div(containerMaxSize))
        return func(container, index % containerMaxSize)
    }

    /**
     * 按整个大数组内的index取元素
     */
    final override operator fun get(index: Int): TElement {
        // Same mapping as invoke, written out directly rather than through a lambda.
        if (index in 0 until containerMaxSize) return provider.firstContainer[index]
        if (index !in 0 until _count) throw Res.getIndexOutOfBoundsException(Res.commonException_2, index, count)
        return provider.getContainer(index.div(containerMaxSize)).get(index.rem(containerMaxSize))
    }

    @Throws(IOException::class)
    override fun close() {
        if (provider is Closeable) provider.close()
    }
}
