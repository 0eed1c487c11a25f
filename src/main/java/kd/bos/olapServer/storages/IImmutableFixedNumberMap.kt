package kd.bos.olapServer.storages

/**
 * Maps between stored fixed numbers and positions.
 */
interface IImmutableFixedNumberMap {
    fun getPositionByFixedNumber(fixedNumber: Int): Int

    fun tryGetFixedNumberByPosition(position: Int): Int
}
