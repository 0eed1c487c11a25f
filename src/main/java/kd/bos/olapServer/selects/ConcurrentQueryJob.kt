/*
 * Base for a single query job. Its constructor takes the workspace read lock and adds the time
 * spent to the task. It lazily creates a private resource container next to the task's shared one.
 * close leaves the task, releases the lock and closes the container, and it does this only once.
 */
package kd.bos.olapServer.selects

import java.io.Closeable

import kd.bos.olapServer.query.ITaskResourceContainerProvider
import kd.bos.olapServer.storages.AbstractCubeWorkspace
import kd.bos.olapServer.storages.pools.TaskResourceContainer

open class ConcurrentQueryJob<out TWorkspace : AbstractCubeWorkspace, out TTask : ConcurrentQueryTask<TWorkspace>> :
    ITaskResourceContainerProvider, Closeable {

    override val currentThreadResourceContainer: TaskResourceContainer
        get() {
            var currentResourceContainer = this._currentThreadResourceContainer

            if (currentResourceContainer == null) {
                // Created on first access from the workspace pool; only this job closes it.
                currentResourceContainer = TaskResourceContainer(task.cubeWorkspace.resourcePool)
                this._currentThreadResourceContainer = currentResourceContainer
            }
            return currentResourceContainer
        }

    private var _currentThreadResourceContainer: TaskResourceContainer? = null

    override val sharedResourceContainer: TaskResourceContainer
        get() {
            return this.task.sharedResourceContainer
        }

    private var _readLock: Closeable? = null

    private var _isClosed: Boolean = false
    val task: TTask

    constructor(task: TTask) {
        this.task = task

        val start = System.nanoTime()
        _readLock = this.task.cubeWorkspace.dataLock.readLock
        this.task.addLockTime(System.nanoTime() - start)
    }

    /**
     * Closes the job and returns false, so a boolean expression can end with it, as
     * BasicQueryReader.next does.
     */
    fun exit(): Boolean {
        this.close()
        return false
    }

    override fun close() {
        if (!_isClosed) {
            task.exit()
            _readLock?.close()
            _currentThreadResourceContainer?.close()

            _isClosed = true
        }
    }

}
