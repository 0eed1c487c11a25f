/*
 * Rebuilds a cube workspace and drops cells whose categories are switched on in a property bag.
 * init fills ignoreArray once from the bag. ignoreKey and ignoreValue override the base
 * rebuilder's hooks and answer from that array. The key checks also use two filters built lazily
 * from newMetadata.
 */
package kd.bos.olapServer.metadata

import java.math.BigDecimal

import kd.bos.olapServer.common.PropertyBag
import kd.bos.olapServer.computingEngine.AggShieldRuleFilterBuilder
import kd.bos.olapServer.computingEngine.AlwaysTrueDimensionKeysFilter
import kd.bos.olapServer.computingEngine.IDimensionKeysFilter
import kd.bos.olapServer.computingEngine.StoredFilter
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace

import org.decimal4j.immutable.Decimal6f

class DeleteDynamicDataCubeWorkspaceRebuilder(
    olapWorkspace: OlapWorkspace,
    source: CubeWorkspace,
    private val propertyBag: PropertyBag
) : CubeWorkspaceRebuilder(olapWorkspace, source) {
    /**
     * Indexed by DataTypes ordinal; true means cells of that category are dropped.
     */
    private val ignoreArray = BooleanArray(DataTypes.values().size)
    private var _storedFilter: StoredFilter? = null
    private var _validFilter: IDimensionKeysFilter? = null

    init {
        // An empty bag is rejected up front.
        if (propertyBag.size <= 0) {
            throw IllegalArgumentException("repair rebuild error,please at least set one delete property.")
        }
        for (prop in propertyBag.keys) {
            val value = propertyBag[prop]
            // Only the exact value "true" enables a category. The key must be a DataTypes constant
            // name, or valueOf throws.
            if (value == "true") {
                val dt = DataTypes.valueOf(prop)
                ignoreArray[dt.ordinal] = true
            }
        }
        // normal data must never be dropped
        require(!ignoreArray[DataTypes.Normal.ordinal])
    }

    private val storedFilter: StoredFilter
        get() {
            var result = _storedFilter
            if (result == null) {
                // Built once from the rebuilt metadata and then cached.
                result = AggShieldRuleFilterBuilder(newMetadata).storedFilter
                _storedFilter = result
            }
            return result
        }
    private val validFilter: IDimensionKeysFilter
        get() {
            var result = _validFilter
            if (result == null) {
                result = newMetadata.validDataRules.validFilter
                _validFilter = result
            }
            return result
        }

    override fun ignoreKey(key: IDimensionKeys): Boolean {
        // Reads as (DynamicValue on and the key fails storedFilter) or (InvalidData on and
        // validFilter, unless it is the always-true filter, rejects the key).
        return (ignoreArray[DataTypes.DynamicValue.ordinal] && !storedFilter.match(key)
                || (ignoreArray[DataTypes.InvalidData.ordinal]
                && validFilter !== AlwaysTrueDimensionKeysFilter && !validFilter.match(key)))
    }

    override fun ignoreValue(value: Any?): Boolean {
        if (propertyBag.keys.isEmpty()) {
            return false
        }

        val index: Int
        // For example, null gives NullValue, 0L or BigDecimal.ZERO give ZeroValue, "" gives
        // EmptyValue and 5 gives Normal. init keeps Normal false, so a value like 5 is never
        // dropped.
        when (value) {
            null -> index = DataTypes.NullValue.ordinal
            is Int -> index = if (value == 0) DataTypes.ZeroValue.ordinal else DataTypes.Normal.ordinal
            is Long -> index = if (value == 0L) DataTypes.ZeroValue.ordinal else DataTypes.Normal.ordinal
            is Decimal6f -> index = if (value == Decimal6f.ZERO) DataTypes.ZeroValue.ordinal else DataTypes.Normal.ordinal
            is BigDecimal -> index = if (value == BigDecimal.ZERO) DataTypes.ZeroValue.ordinal else DataTypes.Normal.ordinal
            is String -> index = if (value == "") DataTypes.EmptyValue.ordinal else DataTypes.Normal.ordinal
            else -> index = DataTypes.Normal.ordinal
        }
        return ignoreArray[index]
    }

    /**
     * Constant names are the property bag keys, and their ordinals index ignoreArray.
     */
    enum class DataTypes {
        Normal,
        EmptyValue,
        NullValue,
        ZeroValue,
        DynamicValue,
        InvalidData
    }
}
