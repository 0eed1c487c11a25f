/*
 * Writer that emits the current value of its bound select field on each write call.
 */
package kd.bos.olapServer.selects

interface ISelectFieldWriter{
    val field:ISelectField
    fun write()
}
