/*
 * A converter between Long and Y that also exposes a Long max.
 */
package kd.bos.olapServer.collections

interface ILongConverter<Y> : IConverter<Long, Y> {

    override fun toY(x : Long) : Y

    override fun toX(y : Y) : Long

    val max : Long
}
