/*
 * Wraps the cube entries as a metadata collection and adds lookup of a cube name by id. Every
 * entry name is validated on construction, and when two entries share an id, the later name wins
 * in the map.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.metadata.builds.CubeEntry
import kd.bos.olapServer.tools.StringValidator

class CubeEntryCollection(cubeEntries: Array<CubeEntry>)
    : ArrayMetadataCollection<CubeEntry>(cubeEntries) {
    private val idToNameMap = HashMap<Int, String>()

    init {
        cubeEntries.forEach { item ->
            StringValidator.validate(item.name)
            idToNameMap.put(item.id, item.name)
        }
    }

    fun getCubeNameById(id: Int): String {
        // Throws RuntimeException for an unknown id; tryGetCubeNameById returns null instead.
        return this.idToNameMap[id] ?: throw RuntimeException("TODO:找不到id=" + id + "对应的cube")
    }

    fun tryGetCubeNameById(id: Int): String? = this.idToNameMap[id]
}
