/*
 * Declares callbacks for added and updated keys with their measure values, and for partition and
 * whole-store force events.
 */
package kd.bos.olapServer.storages

import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.dataEntities.IMeasureValues

interface ICubeDataObserver {

    fun onAdded(key: IDimensionKeys, value: IMeasureValues)
    fun onUpdated(key: IDimensionKeys, value: IMeasureValues)
    fun onForcePartition()
    fun onForce()
}
