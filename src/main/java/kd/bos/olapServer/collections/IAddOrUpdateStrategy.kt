/*
 * Extends the get-or-add strategy with an optional value merge; supportModifiedValue is false
 * unless an implementation overrides it.
 */
package kd.bos.olapServer.collections

interface IAddOrUpdateStrategy<E> : IGetOrAddStrategy {
    val supportModifiedValue: Boolean
        get() {
            return false
        }

    fun modifiedValue(current: E, newValue: E): E
}
