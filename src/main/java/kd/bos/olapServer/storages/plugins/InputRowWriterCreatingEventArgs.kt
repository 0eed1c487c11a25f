/*
 * Collects the data observers registered while an input row writer is being created.
 * createCubeDataObserver merges them with the imported plus operator, starting from null, and
 * returns null when none were registered.
 */
package kd.bos.olapServer.storages.plugins

import kd.bos.olapServer.storages.ICubeDataObserver
import kd.bos.olapServer.storages.ICubeDataObserverContext
import kd.bos.olapServer.storages.plus

class InputRowWriterCreatingEventArgs(val dataObserverContext: ICubeDataObserverContext ) {

    private val _dataObservers = ArrayList<ICubeDataObserver>(4)

    fun registerObserver(dataObserver: ICubeDataObserver){
        _dataObservers.add(dataObserver)
    }

    internal fun createCubeDataObserver(): ICubeDataObserver?{
        return if (!_dataObservers.isEmpty()) {
            var result: ICubeDataObserver? = null
            for (dataObserver in _dataObservers) {
                result += dataObserver
            }
            result
        } else {
            null
        }

    }
}
