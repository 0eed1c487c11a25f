/*
 * Supplies the task resource container for the calling thread and a shared one.
 */
package kd.bos.olapServer.query

import kd.bos.olapServer.storages.pools.TaskResourceContainer

interface ITaskResourceContainerProvider {
    val currentThreadResourceContainer:TaskResourceContainer
    val sharedResourceContainer: TaskResourceContainer
}
