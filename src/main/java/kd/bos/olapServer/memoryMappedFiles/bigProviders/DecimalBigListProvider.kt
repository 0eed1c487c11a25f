/*
 * Stores Decimal6f values, fixed-point with six decimal places, in a chain of files, each opened
 * as a MutableListDecimal over that file's list metadata. Cloning goes through the base copy
 * constructor, which shares all but the last container, clones the last and opens any added ones.
 */
package kd.bos.olapServer.memoryMappedFiles.bigProviders

import kd.bos.olapServer.collections.IMutableCanSetList
import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.memoryMappedFiles.MutableListDecimal
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferResource

import org.decimal4j.immutable.Decimal6f

internal class DecimalBigListProvider:AbstractBigListProvider<IMutableCanSetList<Decimal6f>> {
    constructor(files: DecimalBigListFileProvider,isReadOnly:Boolean):super(files,isReadOnly){

    }
    constructor(cloneObj: DecimalBigListProvider,  newContainerCount:Int)
            :super(cloneObj, newContainerCount) {
    }

    override fun getOrAddContainerCore(containerIndex: Int): IMutableCanSetList<Decimal6f> {
        val bufferRes = createResource(containerIndex)
        val metadata = ListMetadata(bufferRes)
        return MutableListDecimal(metadata)
    }

    override  internal  fun  clone(newContainerCount: Int): DecimalBigListProvider {
        return DecimalBigListProvider(this, newContainerCount);
    }
}
