/*
 * Holds one aggregation outcome: a measure value, its dimension keys, and a main cube row index
 * that defaults to -2.
 */
package kd.bos.olapServer.storages.tempStorages

import kd.bos.olapServer.common.undefined
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.storages.EmptyDimensionKeys

class AggResult(
    var measureValue: Any? = undefined,
    var key: IDimensionKeys = EmptyDimensionKeys,
    var targetKeyIndexAtMainCube: Long = -2L,
)
