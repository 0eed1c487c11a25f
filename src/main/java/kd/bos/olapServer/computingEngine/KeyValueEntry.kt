package kd.bos.olapServer.computingEngine

/**
 * A reusable map entry: readers overwrite the key's contents and the value in place as they move.
 */
class KeyValueEntry<K, V>(override val key: K, value: V) : MutableMap.MutableEntry<K, V> {
    override var value: V = value
        /**
         * Renamed for the JVM so this setter does not clash with setValue below.
         */
        @JvmName("updateValue") set

    override fun setValue(newValue: V): V {
        val old = value
        value = newValue
        return old
    }

    override fun toString(): String = "$key=$value"
}
