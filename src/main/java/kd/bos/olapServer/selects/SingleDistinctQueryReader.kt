/*
 * Wraps a parent reader whose single select field is a dimension, and passes on only the first row
 * for each dimension member. A bit set indexed by the field's current position records which
 * members have been returned. It stops once every member of the dimension has been returned.
 */
package kd.bos.olapServer.selects

import java.io.IOException
import java.util.BitSet

internal class SingleDistinctQueryReader
constructor(private val parent: IQueryReader) : IQueryReader {

    private var count = 0
    private val limitCount: Int
    private val singleBitSet: BitSet
    private val dimensionSelectField: IDimensionSelectField


    override val selectFields: ISelectFieldCollection
        get() = this.parent.selectFields


    init {
        this.dimensionSelectField = this.parent.selectFields[0] as IDimensionSelectField
        this.limitCount = this.dimensionSelectField.dimension.members.count
        this.singleBitSet = BitSet(this.limitCount)

        require(this.selectFields.count == 1)
    }

    // For a dimension of 3 members and parent positions 0, 2, 0, 1, this returns the rows at 0, 2
    // and 1. It then returns false without reading the parent again, because count equals
    // limitCount.
    override fun next(): Boolean {
        if (this.count >= this.limitCount) {
            return false
        } else if (!this.parent.next()) {
            return false
        } else {
            var position = this.dimensionSelectField.current

            // skip rows whose member has already been returned
            while (this.singleBitSet[position]) {
                if (!this.parent.next()) {
                    return false
                }

                position = this.dimensionSelectField.current
            }

            this.singleBitSet.set(position)
            ++this.count
            return true
        }
    }

    @Throws(IOException::class)
    override fun close() {
        this.parent.close()
    }
}
