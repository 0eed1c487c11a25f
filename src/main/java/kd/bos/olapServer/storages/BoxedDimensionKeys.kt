/*
 * Presents the key stored at a chosen index of an immutable index map as an IDimensionKeys, so one
 * object can be pointed at different entries just by setting index.
 */
package kd.bos.olapServer.storages

import kd.bos.olapServer.collections.IImmutableIndexMap
import kd.bos.olapServer.dataEntities.IDimensionKeys

internal class BoxedDimensionKeys(private val map: IImmutableIndexMap<IDimensionKeys>) : IDimensionKeys {
    private var _realKey: IDimensionKeys? = null
    private var _index = -1
    var index: Int
        get() = this._index
        set(value) {
            // Clearing _realKey makes every member resolve against the new entry.
            this._index = value
            this._realKey = null
        }

    /**
     * Looks up the key in the map by the current index.
     */
    private val realKey: IDimensionKeys
        get() {
            return this._realKey ?: run {
                // Any member used while index is still -1 throws IllegalArgumentException.
                require(this._index >= 0)
                this.map.getKey(this._index)
            }
        }

    override val count: Int
        get() {
            return this.realKey.count
        }

    override fun get(dimensionIndex: Int): Int {
        return this.realKey.get(dimensionIndex)
    }

    /**
     * equals and hashCode delegate to the resolved key, so the view compares and hashes like that
     * key in hashed lookups.
     */
    override fun equals(other: Any?): Boolean {
        return this.realKey == other
    }

    override fun hashCode(): Int {
        return this.realKey.hashCode()
    }

    override fun toString(): String {
        return this.realKey.toString()
    }
}
