/*
 * A member that carries an optional aggregation shield masker given at construction. Both
 * aggregation-unit lookups throw NotSupportedException instead of returning a value, so callers
 * must not query them on this member type.
 */
package kd.bos.olapServer.metadata

import java.util.UUID

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.computingEngine.multiDimensionAgg.MultiDimensionAggUnit

class TMember(xId: Int,
              name: String,
              aliases: Collection<String>,
              position: Int,
              id: UUID,
              dimension: Dimension,
              storageType: MemberStorageTypes,
              override val aggShieldRuleMasker: IAggShieldRuleMasker?) : Member(xId,name,aliases,position,id,dimension,storageType) {

    override fun tryGetOriginal(): MultiDimensionAggUnit? {
        throw NotSupportedException()
    }

    override fun tryGetExpandedExpression(): MultiDimensionAggUnit? {
        throw NotSupportedException()
    }
}
