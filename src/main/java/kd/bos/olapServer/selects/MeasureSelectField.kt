/*
 * Measure field that reads its value from a column list at the row index the shared iterator
 * currently points to, so it follows the iterator without state of its own.
 */
package kd.bos.olapServer.selects

import kd.bos.olapServer.collections.IImmutableList
import kd.bos.olapServer.query.IRowIndexIterator

internal class MeasureSelectField(private val measureName: String,
                                  list: IImmutableList<Any?>,
                                  private val rowIndexItr: IRowIndexIterator) : IMeasureSelectField {
    private val list:IImmutableList<Any> =  list as IImmutableList<Any>

    override val name: String get() = measureName

    override val current: Any? get() = list[rowIndexItr.current]
}
