/*
 * A predicate that decides whether an Int value matches the filter.
 */
package kd.bos.olapServer.collections

interface INumberSetFilter {
    fun match(value : Int) : Boolean
}
