/*
 * Gives the stored-data and aggregated-data shield masks for a dimension key, plus the rule that
 * produced them.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.collections.ImmutableBitSet
import kd.bos.olapServer.dataEntities.IDimensionKeys

interface IAggShieldRuleMasker {

    val source: AggShieldRule

    fun getStoredShieldRuleMask(key: IDimensionKeys): ImmutableBitSet

    fun getAggShieldRuleMask(key: IDimensionKeys): ImmutableBitSet
}
