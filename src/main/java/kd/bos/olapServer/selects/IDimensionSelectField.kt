/*
 * Dimension field exposing its current member index as the generic current value.
 */
package kd.bos.olapServer.selects

import kd.bos.olapServer.metadata.Dimension

interface IDimensionSelectField:ISelectField{
    val dimension:Dimension
    val current:Int

    override val currentValue: Any? get() = current
}
