/*
 * Combines two nullable observers. If both are null the result is null; if one is null it returns
 * the other. Otherwise it wraps both in a CombinedCubeDataObserver.
 */
@file:JvmName("ICubeDataObserverKt")

package kd.bos.olapServer.storages

import kd.bos.olapServer.collections.CombinedCubeDataObserver

internal operator fun ICubeDataObserver?.plus(b: ICubeDataObserver?): ICubeDataObserver? {
    return if (this == null) b
    else if (b == null) this
    else CombinedCubeDataObserver(this, b)
}
