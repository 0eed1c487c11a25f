/*
 * Builds an AggLambda through the metadata object x, whose factors field holds a list of factor
 * builders. Factors are appended with plus or subtract, or copied from a MultiDimensionAggUnit
 * inside XObject.loading. build then turns each factor builder into a finished item, keeping list
 * order.
 */
package kd.bos.olapServer.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import kd.bos.olapServer.computingEngine.multiDimensionAgg.AggFactor
import kd.bos.olapServer.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer.computingEngine.multiDimensionAgg.MultiDimensionAggUnit
import kd.bos.olapServer.metadata.xObjectStorages.XObject
import kd.bos.olapServer.metadata.xObjectStorages.XObjectList
import kd.bos.olapServer.metadata.xObjectStorages.XSystemFieldContainer

class AggLambdaBuilder(x: XObject) : LambdaBuilder(x) {

    @JsonCreator
    constructor() : this(XObject()) {
        select(this)
    }

    constructor(source: MultiDimensionAggUnit) : this(XObject()) {
        // The select call and the factor copy both run inside the loading block, keyed by the
        // source's xId.
        XObject.loading(x, source.xId) {
            select(this)
            factors.from(source.factors)
        }
    }


    fun build(): AggLambda {
        return AggLambda(MutableList(factors.size) { factors.get(it).build() })
    }

    fun plus(factorName: String, id: String? = null): AggLambdaBuilder {
        factors.add(AggFactorMetadataItemBuilder().also {
            it.name = factorName
            // The fallback id reads factors.size before the add, so the first unnamed factor gets
            // "f0".
            it.id = id?:"f"+factors.size
            it.aggOperator = AggOperators.PLUS
        })
        return this
    }

    fun subtract(factorName: String,id:String? = null): AggLambdaBuilder {
        factors.add(AggFactorMetadataItemBuilder().also {
            it.name = factorName
            it.id = id?:"f"+factors.size
            it.aggOperator = AggOperators.SUBTRACT
        })
        return this
    }

    override fun toString(): String {
        // Uses the default comma separator, and each entry also ends with a space.
        return factors.joinToString {
            it.aggOperator.toString() + it.name + ' '
        }
    }

    class AggFactorMetadataItemBuilderCollection(items: XObjectList) :
        MetadataBuilderCollection<AggFactorMetadataItemBuilder>(items, { AggFactorMetadataItemBuilder(it) }) {
        fun from(source: List<AggFactor>) {
            source.forEach {
                add(AggFactorMetadataItemBuilder(it))
            }
        }
    }

    /**
     * Wrapped on first access; the cast assumes the factors field of x holds an XObjectList.
     */
    val factors: AggFactorMetadataItemBuilderCollection by lazy {
        AggFactorMetadataItemBuilderCollection(x.getValue(FACTORS_FIELD) as XObjectList)
    }

    companion object {
        val FACTORS_FIELD = XSystemFieldContainer.registerXObjectListField(
            "factors",
            451
        )
    }

}
