/*
 * Passes each cube data notification to two observers, always calling the first observer before
 * the second with the same arguments. If the first observer throws, the second is never reached.
 */
package kd.bos.olapServer.collections

import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.dataEntities.IMeasureValues
import kd.bos.olapServer.storages.ICubeDataObserver

/**
 * This class is itself an ICubeDataObserver, so instances can be nested to chain more than two
 * observers.
 */
class CombinedCubeDataObserver(
        private val firstObserver : ICubeDataObserver,
        private val secondObserver : ICubeDataObserver
) : ICubeDataObserver
{
    override fun onAdded(key: IDimensionKeys, value: IMeasureValues) {
        firstObserver.onAdded(key, value)
        secondObserver.onAdded(key, value)
    }

    override fun onUpdated(key: IDimensionKeys, value: IMeasureValues) {
        firstObserver.onUpdated(key, value)
        secondObserver.onUpdated(key, value)
    }


    override fun onForcePartition() {
        firstObserver.onForcePartition()
        secondObserver.onForcePartition()
    }

    override fun onForce() {
        firstObserver.onForce()
        secondObserver.onForce()
    }

}
