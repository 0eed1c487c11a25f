/*
 * Read-only string map whose get falls back to a case-insensitive search and returns an empty
 * string rather than null for missing keys.
 */
package kd.bos.olapServer.common

import java.util.Locale

open class ImmutablePropertyBag(private val realMap: Map<String, String> = mutableMapOf<String, String>()) : Map<String, String> by realMap {
    override fun containsKey(key: String): Boolean {
        return realMap.containsKey(key)
    }

    override val size: Int
        get() = realMap.size
    override val entries: Set<Map.Entry<String, String>>
        get() = realMap.entries

    public override operator fun get(key: String): String {
        // Exact match first, then a linear case-insensitive scan, so a bag holding "Name" answers
        // get("NAME"), and an absent key gives an empty string.
        return realMap[key] ?: search(key)?.value ?: "";
    }

    protected fun search(propertyName: String): Map.Entry<String, String>? {
        val key = propertyName.lowercase(Locale.getDefault());
        return this.realMap.asSequence()
                .firstOrNull { (name, _) -> name.length == key.length && name.lowercase(Locale.getDefault()) == key };
    }

    /**
     * Unlike containsKey, this also accepts keys that differ from the stored key only in case.
     */
    fun contains(propertyName: String): Boolean {
        return realMap.containsKey(propertyName) || search(propertyName) != null;
    }

    override val keys: Set<String>
        get() = realMap.keys
    override val values: Collection<String>
        get() = realMap.values
    val count: Int
        get() = realMap.size;
}
