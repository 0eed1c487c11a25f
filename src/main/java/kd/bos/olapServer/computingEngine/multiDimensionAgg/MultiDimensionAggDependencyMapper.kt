/*
 * Dependency mapper over a multi-dimension aggregation unit: it passes the unit and shield rule
 * masker to the base mapper with the flag false, and uses the base class's core row iterator
 * builder.
 */
package kd.bos.olapServer.computingEngine.multiDimensionAgg

import kd.bos.olapServer.computingEngine.AbstractMultiDimensionAggMapper
import kd.bos.olapServer.computingEngine.AggShieldRuleMasker

class MultiDimensionAggDependencyMapper(unit: MultiDimensionAggComputingUnit, ruleMasker: AggShieldRuleMasker) : AbstractMultiDimensionAggMapper(unit, ruleMasker, false) {


    override fun createMapRowIteratorBuilder(): AbstractMultiDimensionAggMapper.IMapRowIteratorBuilder {
        return super.createMapRowIteratorBuilderCore();
    }

}
