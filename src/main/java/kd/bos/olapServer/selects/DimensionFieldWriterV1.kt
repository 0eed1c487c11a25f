/*
 * Appends to sb the index of the current member within the field's outMembers, using a
 * position-to-index map built once.
 */
package kd.bos.olapServer.selects

import java.util.HashMap

class DimensionFieldWriterV1(private val Field: IDimensionSelectField, val sb: StringBuilder) : ISelectFieldWriter {

    override val field: IDimensionSelectField
        get() = Field

    private val outMap = HashMap<Int,Int>()

    init {
        // The field must be an IDimensionSelectFieldV1, or this cast throws.
        val outMembers = (field as IDimensionSelectFieldV1).outMembers
        for (i in outMembers.indices){
            val member =  outMembers[i]
            outMap[member.position] = i
        }
    }

    override fun write() {
        val position = field.current
        val outIndex = outMap[position]

        sb.append(outIndex)
    }
}
