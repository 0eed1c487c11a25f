/*
 * Pairs override data with an id; id 0 marks the target.
 */
package kd.bos.olapServer.computingEngine

class Factor(val data: OverrideData, val id: Int) {

    fun isTarget(): Boolean {
        return id == 0
    }

    override fun toString(): String {
        return "$id: $data"
    }
}
