/*
 * Keeps values both in insertion order and by a key that each subclass derives from the value
 * through getKey. add writes to the hash map first and then appends to the ordered list, so index
 * access and iteration follow insertion order while key lookups go through the map.
 */
package kd.bos.olapServer.collections.objectModel

import kd.bos.olapServer.tools.Res
import kd.bos.olapServer.tools.Res.throwException

/**
 * 键值列表
 * @param TKey 键索引的数据类型
 * @param TValue 值列表的数据类型
 */
abstract class KeyedCollection<TKey, TValue> : IImmutableKeyedCollection<TKey, TValue> {

    private val itemsMap: HashMap<TKey, TValue> = HashMap()
    private val items: ArrayList<TValue> = ArrayList()


    /**
     * 获取键值
     */
    protected abstract fun getKey(value: TValue): TKey

    /**
     * 是否存在键值key
     * @param key 键值索引
     */
    fun containsKey(key: TKey): Boolean {
        return itemsMap.containsKey(key)
    }

    /**
     * 新增一项元素
     * @param value 值
     */
    fun add(value: TValue) {
        // A key already present makes put return the earlier value, and the call throws before the
        // new value reaches the ordered list.
        itemsMap.put(getKey(value), value).also {
            if (it != null)
                Res.metadataCollectionException_1.throwException(getKey(value))
        }
        items.add(value)
    }

    /**
     * 新增集合
     * @param values 值集合
     */
    fun addAll(values: Iterable<TValue>) {
        values.forEach {
            add(it)
        }
    }

    /**
     * 尝试获取值
     */
    override fun tryGet(key: TKey): TValue? {
        return itemsMap[key]
    }

    /**
     * 根据下标迭代数据集合
     */
    override operator fun get(index: Int): TValue {
        return items[index]
    }

    /**
     * 根据键值索引取值
     * @param key 键值索引
     */
    override operator fun get(key: TKey): TValue {
        // Unlike tryGet, a missing key throws instead of returning null.
        return itemsMap[key] ?: Res.metadataCollectionException_3.throwException(key)
    }

    override fun iterator(): Iterator<TValue> {
        return items.iterator()
    }

    override val count: Int
        get() = itemsMap.size
}
