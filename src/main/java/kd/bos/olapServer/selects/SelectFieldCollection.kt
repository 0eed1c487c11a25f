/*
 * A select-field collection in which each field is keyed by its own name, so that callers can look
 * it up through ISelectFieldCollection.
 */
package kd.bos.olapServer.selects

import kd.bos.olapServer.collections.objectModel.KeyedCollection

/**
 * 用于查询数据返回的字段集合
 *
 * 一次查询的维度和度量字段规范的集合
 *
 */
class SelectFieldCollection : KeyedCollection<String, ISelectField>(), ISelectFieldCollection {

    override fun getKey(value: ISelectField): String {
        return value.name
    }
}
