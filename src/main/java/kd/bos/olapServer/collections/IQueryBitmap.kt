/*
 * A queryable bitmap that exposes an index scanner and a flag for whether all values are zero.
 */
package kd.bos.olapServer.collections

interface IQueryBitmap : IImmutableBitmap {
    val indexScanner: IIndexScanner
    val allValueIsZero: Boolean
}
