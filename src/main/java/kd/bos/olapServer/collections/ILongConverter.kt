package kd.bos.olapServer.collections

interface ILongConverter<Y : Any> {

    fun toY(x : Long) : Y

    fun toX(y : Y) : Long

    /**
     * Upper bound of the long values toX can produce.
     */
    val max : Long
}
