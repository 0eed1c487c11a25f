/*
 * Holds the set of cube entries and can load them from a root path. Loading goes through
 * `OlapMetadataBuilder`, which reads the path and then builds the metadata.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.metadata.builds.CubeEntry
import kd.bos.olapServer.metadata.builds.OlapMetadataBuilder

class OlapMetadata(cubeEntries: Array<CubeEntry>) {
    val cubes: CubeEntryCollection

    override fun toString(): String {
        return "OlapMetadata (Cubes[" + cubes.count + "])"
    }

    init {
        cubes = CubeEntryCollection(cubeEntries)
    }

    companion object {
        fun ReadFrom(rootPath: String): OlapMetadata {
            val meta = OlapMetadataBuilder.readFrom(rootPath).build()
            return meta
        }
    }
}
