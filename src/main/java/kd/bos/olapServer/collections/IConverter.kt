/*
 * A two-way mapping between values of type X and values of type Y.
 */
package kd.bos.olapServer.collections

interface IConverter<X, Y> {

    fun toY(x : X) : Y

    fun toX(y : Y) : X
}
