/*
 * Holds an ordered, JSON-creatable list of aggregation factors, each pairing a factor name with a
 * plus or subtract operator; both chainable methods append to that list and return the same
 * instance.
 */
package kd.bos.olapServer.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olapServer.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer.dataSources.AggFactorMetadataItem

class AggLambda @JsonCreator constructor(
    @param:JsonProperty("factors") var factors: MutableList<AggFactorMetadataItem>
) : ILambda {

     constructor():this(mutableListOf<AggFactorMetadataItem>()){

     }


     fun plus(factorName: String,id:String? = null): AggLambda {
         // Without an id, the id is "f" plus the count before adding, so a third factor gets "f2".
         factors.add(AggFactorMetadataItem(id?:"f"+factors.size,factorName,AggOperators.PLUS))
         return this
    }

     fun subtract(factorName: String,id:String? = null): AggLambda {
        factors.add(AggFactorMetadataItem(id?:"f"+factors.size,factorName,AggOperators.SUBTRACT))
        return this
    }

}
