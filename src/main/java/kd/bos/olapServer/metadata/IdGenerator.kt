/*
 * Hands out integer cube ids, using the cube entries that OlapMetadataBuilder reads from rootPath.
 * Calls are serialized on the instance. On the usual path, each call rereads the index and returns
 * the largest id plus one. Once _maxId reaches Integer.MAX_VALUE, the generator returns the lowest
 * unused positive id instead.
 */
package kd.bos.olapServer.metadata

import java.util.BitSet

import kd.bos.olapServer.metadata.builds.CubeEntry
import kd.bos.olapServer.metadata.builds.OlapMetadataBuilder

class IdGenerator(private val rootPath: String){

    private var _maxId = 0

    /**
     * Seeds _maxId from the ids already stored; with no cubes it stays 0.
     */
    init {
        val indexBuilder = OlapMetadataBuilder.readFrom(rootPath)
        for (cube in indexBuilder.cubes) {
            _maxId = Math.max(_maxId, cube.id)
        }
    }

    fun assignNextId(): Int {
        synchronized(this) {
            if (_maxId < Integer.MAX_VALUE) {
                // The maximum is recomputed from disk on each call, so ids written by other
                // instances are also counted. With stored ids 3 and 7, the call returns 8.
                _maxId = 0
                val indexBuilder = OlapMetadataBuilder.readFrom(rootPath)

                for (cube: CubeEntry in indexBuilder.cubes) {
                    _maxId = Math.max(_maxId, cube.id)
                }
                return ++_maxId
            } else {
                //主动开始回收已删除的cube，以释放id资源
                val indexBuilder = OlapMetadataBuilder.readFrom(rootPath)

                // Throws only if the index holds Integer.MAX_VALUE or more cubes.
                if (indexBuilder.cubes.size >= Integer.MAX_VALUE) {
                    throw IllegalArgumentException("id耗尽")
                }
                // Only positive ids are marked as used.
                val idMap = BitSet(_maxId);
                for (cube in indexBuilder.cubes) {
                    if (cube.id > 0) {
                        idMap.set(cube.id)
                    }
                }

                // Searching from 1 gives the smallest positive id no cube holds. With ids 1, 2 and
                // 4, the result is 3.
                val nextId = idMap.nextClearBit(1);
                return nextId;
            }
        }
    }
}
