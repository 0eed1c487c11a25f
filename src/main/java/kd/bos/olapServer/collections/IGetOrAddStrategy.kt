/*
 * A policy hook for get-or-add lookups; adding is allowed unless an implementation overrides
 * canAdd.
 */
package kd.bos.olapServer.collections

interface IGetOrAddStrategy {
    fun canAdd(): Boolean {
        return true
    }
}
