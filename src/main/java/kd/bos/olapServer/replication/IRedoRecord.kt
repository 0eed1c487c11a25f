/*
 * Fields every redo record exposes: its type, cube id and tid.
 */
package kd.bos.olapServer.replication

interface IRedoRecord {
    val redoType: RedoType

    val cubeId: Int

    val tid: Long
}
