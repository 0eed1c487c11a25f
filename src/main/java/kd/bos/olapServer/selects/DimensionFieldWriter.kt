/*
 * Writes the current dimension member to JSON and gives each distinct member position a running
 * output index. A member's first row writes "index:name"; later rows write only the index.
 */
package kd.bos.olapServer.selects

import com.fasterxml.jackson.core.JsonGenerator

import java.util.HashMap

import kd.bos.olapServer.metadata.MemberCollection

class DimensionFieldWriter : ISelectFieldWriter {
    constructor(Field: IDimensionSelectField, jsonGen: JsonGenerator) {
        this.Field = Field
        this.jsonGen = jsonGen

        // The field getter returns Field, assigned above, so this line must stay after that
        // assignment.
        members = field.dimension.members
    }

    private val jsonGen: JsonGenerator
    private val Field: IDimensionSelectField
    private val map = HashMap<Int, Int>()
    private var targetSize: Int = 0
    private val members: MemberCollection

    override val field: IDimensionSelectField
        get() =  this.Field

    override fun write() {
        val position = field.current
        val outIndex : Int? = map[position]

        if (outIndex == null) {
            map[position] = targetSize
            // Example: positions 7, 3, 7 write "0:" plus member 7's name, "1:" plus member 3's
            // name, and then 0.
            jsonGen.writeString("${targetSize++}:${members[position].name}")
        }
        else {
            jsonGen.writeNumber(outIndex)
        }
    }

}
