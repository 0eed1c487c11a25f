/*
 * Select field whose current value is a Long row index.
 */
package kd.bos.olapServer.selects

interface IRowIndexSelectField :ISelectField{
    val current:Long
    override val currentValue: Any? get() = current
}
