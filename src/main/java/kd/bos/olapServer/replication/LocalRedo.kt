/*
 * Buffers redo records in an 8170-byte heap buffer and hands it to IReplicationMaster.tryMerge,
 * which returns a page LSN, or -1 when it cannot take the data yet. Each add method writes one
 * record: a 14-byte head (type and length, cubeId, tid) followed by a body. While more than
 * maxRecordLen bytes remain, it then tries a non-blocking merge; when space is short, it blocks in
 * forceMerge. Each successful merge stores its page LSN and clears the buffer, and flushSyncSlaves
 * relies on that stored LSN to sync slaves.
 */
package kd.bos.olapServer.replication

import java.nio.ByteBuffer

import kd.bos.olapServer.common.INVALID_LSN
import kd.bos.olapServer.common.setTrue
import kd.bos.olapServer.common.undefined
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.dataEntities.IMeasureValues
import kd.bos.olapServer.memoryMappedFiles.dynamicData.EncodeContext
import kd.bos.olapServer.memoryMappedFiles.dynamicData.Encoding
import kd.bos.olapServer.transactions.TransactionStatus

class LocalRedo(private val master:IReplicationMaster)
{
    private val buffer = ByteBuffer.allocate(8170)


    /**
     * LSN of the page from the last successful merge; it stays INVALID_LSN until the first merge
     * succeeds.
     */
    private var lastMergePageLSN :Long = INVALID_LSN


    /**
     * Fills the head at an absolute index without moving the position, so callers can reserve the
     * head, write the body and then fill in the length. The first short packs the type code
     * shifted left by 13 together with the body length.
     */
    private fun writeRecordHead(buffer:ByteBuffer, index:Int, redoType: RedoType, length:Int, cubeId:Int, tid:Long):Int{
        require((length>= 0) and (length<16384))
        buffer.putShort(index,(redoType.code.toInt() shl 13 or length).toShort())
        buffer.putInt(index+2, cubeId)
        buffer.putLong(index +6, tid)
        return 14

    }
    private fun writeRecordHead(buffer:ByteBuffer, redoType: RedoType, length:Int, cubeId:Int, tid:Long):Int{
        require((length>= 0) and (length<16384))
        buffer.putShort((redoType.code.toInt() shl 13 or length).toShort())
        buffer.putInt(cubeId)
        buffer.putLong(tid)
        return 14
    }


    /**
     * Each key is written as a 4-byte int in key order; for example, 5 keys give 20 bytes.
     */
    private fun writeKey(buffer:ByteBuffer,key:IDimensionKeys):Int{
        for (i in 0 until key.count)
        {
            buffer.putInt(key[i])
        }

        return key.count*4
    }

    private val encoder = Encoding()
    private val encodeContext= EncodeContext()

    /**
     * Per-measure head short: bit 15 is set for the 4-byte int form, bits 11-14 hold the measure
     * index (0..15) and bits 0-10 hold the byte length (below 2048).
     */
    private fun writeRecordMeasureHead(buffer:ByteBuffer,decodeType:Boolean,index:Int,length:Int):Int{
        require((index>=0)and(index<16))
        require((length>=0)and(length<2048))
        val head =if(decodeType) ((index shl 11) or length) or 0x8000 else(index shl 11)or length
        buffer.putShort(head.toShort())
        return 2
    }
    /**
     * Writes every measure, including missing ones. A negative encoder result means
     * encodeContext.current holds encodeContext.len encoded bytes; otherwise a 4-byte int follows.
     * Undefined or null values are written as int 0, and present int values are written after
     * setTrue(31). For example, 3 int-form measures take 3 * (2 + 4) = 18 bytes.
     */
    private fun writeInsertMeasure(buffer:ByteBuffer,value:IMeasureValues):Int{
        var result =0

        for (i in 0 until value.count)
        {
            val intValue= if((value[i]!= undefined)and(value[i]!=null)) encoder.encode(value[i],encodeContext) else 0
            val length =if(intValue<0) encodeContext.len else 4

            result += writeRecordMeasureHead(buffer,intValue>=0,i,length)

            if(intValue <0){
                buffer.put(encodeContext.current, 0, length)
            }else{
                if((value[i]!= undefined)and(value[i]!=null)){
                    buffer.putInt(intValue.setTrue(31))
                }else{
                    buffer.putInt(0)
                }

            }
            result+= length
        }
        return result
    }
    /**
     * Skips undefined measures, so the index in each measure head tells which measures changed;
     * null is still written as int 0. When every measure is undefined, nothing is written and the
     * call throws.
     */
    private fun writeUpdateMeasure(buffer:ByteBuffer,value:IMeasureValues):Int{
        var result =0

        for (i in 0 until value.count)
        {
            if(value[i]!= undefined)
            {
                val intValue = if (value[i] == null) 0 else encoder.encode(value[i], encodeContext)
                val length = if (intValue < 0) encodeContext.len else 4

                result += writeRecordMeasureHead(buffer, intValue >= 0, i, length)

                if (intValue < 0) {
                    buffer.put(encodeContext.current, 0, length)
                } else {
                    if (value[i] != null) buffer.putInt(intValue.setTrue(31)) else
                        buffer.putInt(0)

                }
                result += length
            }
        }
        if(result<=0) throw IllegalArgumentException("all value is undefined")
        return result
    }

    private fun writeInsertRecordContent(
        buffer:ByteBuffer,
        partitionId:Int,
        key:IDimensionKeys,
        value :IMeasureValues
    ):Int
    {

        buffer.putInt(partitionId)
        var result =4

        result+= writeKey(buffer, key)


        result+= writeInsertMeasure(buffer, value)

        return result

    }


    private fun writeUpdateRecordContent(
        buffer:ByteBuffer,
        partitionId:Int,
        index:Int ,
        value:IMeasureValues
    ):Int
    {

        buffer.putInt(partitionId)
        var result=4

        buffer.putInt(index)
        result +=4


        result+= writeUpdateMeasure(buffer, value)
        return result

    }

    fun addInsertRecord(
        tid:Long, cubeId:Int, partitionId:Int, key:IDimensionKeys, value:IMeasureValues
    ):Boolean
    {
        // Moves the position past the head first and writes the head last, because the body length
        // is only known once encoding is done.
        val startIndex=buffer.position()

        buffer.position(startIndex+RedoRecordHead.RECORD_HEAD)
        val length =writeInsertRecordContent(buffer,partitionId,key,value)

        //写头
        writeRecordHead(buffer,startIndex, RedoType.INSERT,length,cubeId,tid)

        // While more than maxRecordLen bytes remain, a failed tryMerge leaves the record buffered
        // and returns false. Below that threshold the call blocks, so the next record starts in an
        // empty buffer.
        if(buffer.remaining()>maxRecordLen) return tryMerge()

        forceMerge()
        return true
    }

    fun addUpdateRecord(
        tid:Long, cubeId:Int, partitionId:Int, index:Int, value:IMeasureValues
    ):Boolean
    {
        val startIndex=buffer.position()
        buffer.position(startIndex+RedoRecordHead.RECORD_HEAD)
        val length =writeUpdateRecordContent(buffer,partitionId,index,value)

        //写头
        writeRecordHead(buffer,startIndex,RedoType.UPDATE,length,cubeId,tid)

        if(buffer.remaining()>maxRecordLen) return tryMerge()
        forceMerge()
        return true

    }

    fun addDDLRecord(tid:Long,cubeId:Int,command:String):Boolean
    {

        val cmdBytes:ByteArray=(command+'\u0000').toByteArray()

        // When the whole command fits after one head, it becomes a single METADATA record.
        if(buffer.remaining()- RedoRecordHead.RECORD_HEAD >cmdBytes.size )
        {
            writeRecordHead(buffer, RedoType.METADATA, cmdBytes.size, cubeId, tid)
            buffer.put(cmdBytes,0,cmdBytes.size)

            if (buffer.remaining() > maxRecordLen) return tryMerge()

            forceMerge()
            return true
        }

        // 命令过长时分段写入，每段写完立即合并
        var offset =0
        while(offset<cmdBytes.size)
        {
            // Each segment takes the room left after a head, and forceMerge then empties the
            // buffer for the next segment. All segments share the same tid and cubeId, and the
            // last one ends with the NUL.
            val length= minOf(buffer.remaining()- RedoRecordHead.RECORD_HEAD, cmdBytes.size -offset)

            writeRecordHead(buffer, RedoType.METADATA, length, cubeId, tid)

            buffer.put(cmdBytes,offset,length)

            offset+=length

            forceMerge()
        }
        return true

    }

    companion object {
        private const val maxRecordLen:Int = 4*1024
    }

    /**
     * Always blocks until merged; there is no non-blocking path and no return value.
     */
    fun addCubeRecoverRecord(tid:Long,cubeId:Int,md5:ByteArray)
    {
        val startIndex=buffer.position()
        require(md5.size==16)

        writeRecordHead(buffer,startIndex,RedoType.CubeRecover,16,cubeId,tid)
        buffer.position(startIndex+RedoRecordHead.RECORD_HEAD)
        buffer.put(md5)

        forceMerge()

    }


    fun addTranStatusRecord(tid:Long,cubeId:Int,staus: TransactionStatus):Boolean
    {
        val startIndex=buffer.position()

        writeRecordHead(buffer,startIndex, RedoType.TranStatus,1,cubeId,tid)

        buffer.position(startIndex+RedoRecordHead.RECORD_HEAD)
        buffer.put(staus.code)

        if(buffer.remaining()>maxRecordLen) return tryMerge()

        forceMerge()
        return true
    }

    private fun tryMerge() :Boolean
    {

        val mergePage =master.tryMerge(buffer)

        if( mergePage == -1L) return false


        lastMergePageLSN=mergePage
        buffer.clear()
        return true
    }

    /**
     * Returns at once on an empty buffer; otherwise it retries every millisecond until the master
     * accepts, with no limit on the wait.
     */
    fun forceMerge(){
        if(buffer.position()==0) return

        var mergePage =master.tryMerge(buffer)

        while(mergePage == -1L)
        {
            Thread.sleep(1)
            mergePage =master.tryMerge(buffer)
        }

        lastMergePageLSN =mergePage
        buffer.clear()
    }

    /**
     * Merges pending records first so the sync covers them; when nothing was ever merged, it skips
     * syncing and returns INVALID_LSN.
     */
    fun flushSyncSlaves():Long{
        forceMerge()

        if( lastMergePageLSN != INVALID_LSN) master.syncSlaves(lastMergePageLSN)

        return lastMergePageLSN
    }



}
