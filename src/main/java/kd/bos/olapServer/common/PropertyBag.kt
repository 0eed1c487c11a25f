/*
 * Adds writes to the read-only property bag over the same map. A new key is checked against a rule
 * of letters, digits and underscore before it is added. When the exact key is absent, set and
 * remove fall back to the inherited search, so an entry that search finds is replaced or removed
 * under its stored key.
 */
package kd.bos.olapServer.common

import kd.bos.olapServer.tools.Res

open class PropertyBag(private val realMap: MutableMap<String, String> = HashMap()) : ImmutablePropertyBag(realMap = realMap) {

    /**
     * 设置属性。属性的名字区分大小写，如果已经存在相同名字的属性，则会覆盖它。
     * @param propertyName 属性的名称
     * @param value 要设置的属性的值
     * @throws IllegalArgumentException 如果名字不合要求
     */
    operator fun set(propertyName: String, value: String) {
        // An exact existing key is overwritten without checking the name again.
        if (realMap.containsKey(propertyName)) {
            realMap[propertyName] = value
            return
        }
        VerifyPropertyName(propertyName)
        // Any entry that search returns is dropped first, so the new name replaces it rather than
        // sitting beside it.
        val entry = search(propertyName)
        entry?.let {
            realMap.remove(it.key)
        }
        realMap.put(propertyName, value)
    }

    protected open fun VerifyPropertyName(propertyName: String): String {
        if (!isPropertyName(propertyName)) {
            throw Res.getIllegalArgumentException(Res.PropertyBagException_1, propertyName)
        }
        return propertyName
    }

    /**
     * 删除指定的属性
     * @param propertyName 属性的名称
     * @return 如果删除成功，返回true；如果找不到这个属性，返回false
     */
    fun remove(propertyName: String): Boolean {
        if (realMap.remove(propertyName) != null) {
            return true
        }
        val entry = search(propertyName)
        entry?.let {
            realMap.remove(it.key)
            return true
        }
        return false
    }

    companion object {
        /**
         * 验证此属性的名字是否合法
         * @param propertyName 要验证的名字
         * @return 验证值，true表示合法，false表示不合法
         */
        fun isPropertyName(propertyName: String): Boolean {
            // Only ASCII letters, digits and underscore are allowed: "Sales_2" passes, and "a-b"
            // fails.
            return (propertyName.length > 0
                    && propertyName.all{ it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '_'})
        }
    }
}
