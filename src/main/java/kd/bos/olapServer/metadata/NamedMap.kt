/*
 * Maps names and aliases to elements with case-insensitive uniqueness and exact-first lookup. Each
 * element is stored under its name and each alias, in one map keyed as given and one keyed in
 * upper case. Example: adding "Sales" with alias "Rev" fills {Sales, Rev} and {SALES, REV}.
 * `tryGet("sales")` misses the first map and finds SALES in the second. Adding "SALES" afterwards
 * throws.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.metadata.builds.INamedBuilder
import kd.bos.olapServer.tools.Res

class NamedMap<E> {
    private val nameMaps: HashMap<String, E>
    private val upperCaseNameMaps: HashMap<String, E>

    internal constructor(initialCapacity: Int) {
        nameMaps = HashMap<String, E>(initialCapacity)
        upperCaseNameMaps = HashMap<String, E>(initialCapacity)
    }

    fun addAll(elements: Array<E>) {
        for (e in elements) this.add(e)
    }

    fun addAll(elements: Iterable<E>) {
        for (e in elements) this.add(e)
    }

    fun add(element: E) {
        val name = NamedMap.Companion.getName(element)
        add(name, element)
        addWithAlias(element)
    }

    private fun addWithAlias(element: E) {
        if (element is IAliasedItem) {
            val aliases = (element as IAliasedItem).aliases
            if (aliases.isNotEmpty()) {
                for (alias in aliases) add(alias, element)
            }
        }
    }

    private fun add(name: String, element: E) {
        // The upper-case map detects clashes between names and aliases that differ only in case.
        if (upperCaseNameMaps.put(name.uppercase(), element) != null) throw Res.getRuntimeException(Res.metadataCollectionException_1, arrayOf<Any>(name))
        nameMaps.put(name, element)
    }

    /**
     * An exact-case hit is tried first; otherwise the name is looked up in upper case.
     */
    fun tryGet(name: String): E? {
        var e = nameMaps.get(name)
        if (e == null) e = upperCaseNameMaps.get(name.uppercase())
        return e
    }

    fun contains(name: String): Boolean {
        // True when either the exact name or its upper-case form is present.
        return !(!nameMaps.containsKey(name) && !upperCaseNameMaps.containsKey(name.uppercase()))
    }

    companion object {
        /**
         * Only `IMetadataItem` and `INamedBuilder` elements have names; any other type throws
         * `NotSupportedException`.
         */
        private fun getName(o: Any?): String {
            if (o is IMetadataItem) {
                return o.name
            } else if (o is INamedBuilder) {
                return o.name
            } else {
                throw NotSupportedException()
            }
        }

        /**
         * Matches the name or any alias case-insensitively, without needing a `NamedMap` instance.
         */
        fun isMe(obj: Any, name: String): Boolean {
            if (NamedMap.Companion.getName(obj).equals(name, ignoreCase = true)) return true
            if (obj is IAliasedItem) {
                val aliases = obj.aliases
                if (aliases.isNotEmpty()) {
                    for (alias in aliases) if (alias.equals(name, ignoreCase = true)) return true
                }
            }
            return false
        }
    }
}
