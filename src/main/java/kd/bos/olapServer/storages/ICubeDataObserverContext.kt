/*
 * Exposes cubeId, tid, partitionId, index, globalIndex and keyInPartition for an observer.
 */
package kd.bos.olapServer.storages

import kd.bos.olapServer.dataEntities.IDimensionKeys

interface ICubeDataObserverContext {
    val cubeId: Int
    val tid: Long
    val partitionId: Int
    val index: Int
    val globalIndex: Long
    val keyInPartition: IDimensionKeys
}
