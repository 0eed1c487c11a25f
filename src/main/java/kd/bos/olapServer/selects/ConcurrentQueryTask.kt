/*
 * Extends ConcurrentTask with the workspace being queried and a lock-time total that each job adds
 * to. It also holds one resource container shared by all jobs, created lazily and closed when the
 * task closes.
 */
package kd.bos.olapServer.selects

import kd.bos.olapServer.storages.AbstractCubeWorkspace
import kd.bos.olapServer.storages.pools.TaskResourceContainer

open class ConcurrentQueryTask<out T : AbstractCubeWorkspace> : ConcurrentTask {

    val cubeWorkspace: T

    val sharedResourceContainer: TaskResourceContainer
        get() {
            // Once the task is closed the shared container is gone, so access fails instead of
            // recreating it.
            if (this.isClosed) throw IllegalArgumentException("Failed requirement.")

            val cont = _sharedContainer
            if(cont != null) return cont

            // Checked again under the lock, so two jobs racing here create only one container.
            synchronized(this) {
                val innerCont = _sharedContainer
                if(innerCont != null) return innerCont
                return TaskResourceContainer(this.cubeWorkspace.resourcePool).also {
                    _sharedContainer = it
                }
            }
        }

    val lockTime: Long
        get() {
            return _lockTime
        }

    private var _sharedContainer: TaskResourceContainer? = null

    private var _lockTime: Long = 0

    constructor(cubeWorkspace: T){
        this.cubeWorkspace = cubeWorkspace
    }

    fun addLockTime(time: Long) {
        _lockTime += time
    }

    override fun closeSharedRes() {
        super.closeSharedRes()

        _sharedContainer?.close()
        _sharedContainer = null
    }
}
