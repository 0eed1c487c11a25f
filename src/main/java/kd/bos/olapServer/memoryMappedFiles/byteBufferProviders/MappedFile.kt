/*
 * Maps a file into memory and hands out buffer views over it. map reuses the newest mapping when
 * the requested range fits; otherwise mapCore opens the file lazily, maps it from offset 0 and
 * appends a MappedFileDatabase to _databases. Each database counts its registered buffers and
 * unmaps itself when the count falls to zero, and once the list is empty the RandomAccessFile is
 * closed so a later map reopens it.
 */
package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteOrder
import java.nio.channels.FileChannel

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.tools.Res

internal class MappedFile(public val filePath: String, public val isReadOnly: Boolean) : IMappedResource, Closeable {

  private enum class MapMode private constructor(val value: Int) {
    READ_ONLY(0),
    READ_WRITE(1),
    PRIVATE(2);
  }
        private var _accessFile: RandomAccessFile? = null

  private val _databases: MutableList<MappedFileDatabase> = ArrayList<MappedFileDatabase>()

  /**
   * Largest capacity ever mapped; it is volatile so getMaxMappedCapacity can read it without the
   * _databases lock.
   */
  private @Volatile var _maxMappedCapacity: Long = 0

  public fun getMaxMappedCapacity(): Long{
      return _maxMappedCapacity
  }

  init {
        // Construction throws NotSupportedException unless Bits.unaligned is true or the system
        // property EnableMddOtherCpu is exactly "true".
        if(!Bits.unaligned &&  System.getProperty("EnableMddOtherCpu") != "true" )
          {
              throw NotSupportedException()
          }
    }

    override fun map(position: Long, size: Long, byteOrder: ByteOrder): IByteBuffer {
        require(position >= 0)
        require(size >= 0)

        synchronized(_databases)
        {
          // Every mapping starts at file offset 0, so the end of the requested range is the
          // capacity needed; e.g. map(4096, 2048) needs 6144, which a last database of capacity
          // 8192 can serve.
          val capacity = position + size
          val lastItem =if(_databases.isNotEmpty()) _databases[_databases.lastIndex] else null


          if(lastItem != null && capacity <= lastItem.getCapacity()){
                    // try use exist database
                    val buffer= synchronized(lastItem) {
                        // The closed check and create run under the database's lock, the same lock
                        // register and unRegister take, so a database just closed by its last
                        // buffer is skipped and a new mapping is made.
                        if(lastItem.isClosed())null else lastItem.create(position,size, byteOrder)

                            }
                if(buffer !== null)
                return buffer
          }

          val mappedDB =mapCore(position+size)
          _databases.add(mappedDB)
          return mappedDB.create(position, size, byteOrder)
        }
    }

    private fun mapCore(size: Long): MappedFileDatabase {
        require(size >= 0)
        val accMode = if (this.isReadOnly) { "r" }else { "rw"};

        var file = _accessFile
        if(file === null)
        {
            file = RandomAccessFile(this.filePath, accMode)
            _accessFile = file;
        }

        val backingFile = file
        var fileLength = backingFile.length()
        var capacity = 0L
        var mode = 0

        if(this.isReadOnly){
            // A read-only mapping covers the whole file and fails if the file is shorter than the
            // requested end; e.g. a 10000-byte file cannot serve map(8000, 4000).
            if(size > fileLength){
                throw Res.getNotSupportedException(Res.MappedFileException_1, this.filePath, size, fileLength)
            }

            mode = MapMode.READ_ONLY.value
            capacity = fileLength
        }
        else{
            mode = MapMode.READ_WRITE.value
            // Writable mappings take the larger of Bits.roundTo4096(size) and the file length, and
            // the file is extended first so the mapping does not reach past its end.
            capacity = Math.max(Bits.roundTo4096(size), fileLength)

            if(capacity > fileLength){
                backingFile.setLength(capacity)
            }
        }

        this._maxMappedCapacity = Math.max(capacity, this._maxMappedCapacity)
        val jdkAdapter = Bits.jdkAdapter
        val address = jdkAdapter.mapFile(backingFile.channel, mode, 0 , capacity)
        return MappedFileDatabase(this.isReadOnly, address, capacity, backingFile.channel)
    }

    override fun toString(): String {
        return "filePath: " +  this.filePath
    }

    //region unloadDatabase
    private fun unloadDatabase(database: MappedFileDatabase) {
    synchronized(_databases)
        {
            _databases.remove(database)

            // The handle is closed only when no mapping remains, and nulled so mapCore opens a new
            // one and isFree reports true.
            if(_databases.isEmpty() && _accessFile!=null)
            {
                _accessFile!!.close()
                _accessFile=null
            }
        }
    }
    //endregion

    //region MappedFileDatabase
    private inner class MappedFileDatabase(isReadOnly: Boolean, address: Long, capacity: Long, private val fileChannel: FileChannel) : MappedDatabase(isReadOnly) {

    /**
     * Buffers registered and not yet released; changed only under this database's lock.
     */
    private @Volatile var _bufferCounter: Int;
    private  @Volatile var _isClosed: Boolean;


    init{
        this._bufferCounter = 0;
        this._isClosed = false;
    }

      private val  _address: Long = address
      override fun getAddress(): Long {
        return _address
      }

      private val  _capacity: Long = capacity
      override fun getCapacity(): Long {
        return _capacity
      }

      override fun register(byteBuffer: AbstractByteBuffer){
          synchronized(this)
          {
              require(!this.isClosed())
              ++this._bufferCounter
          }
      }

      override fun unRegister(byteBuffer: AbstractByteBuffer) {
          var needClose = false
          synchronized(this)
          {
              --this._bufferCounter
              // Only the change to zero closes the database, and _isClosed prevents a second
              // close; the unmap itself runs outside the lock.
              if (this._bufferCounter == 0 && !this._isClosed) {
                  this._isClosed = true
                  needClose = true
              }
          }
        if (needClose) {
          this.closeDatabase()
        }
      }

      public fun isClosed(): Boolean{
          return this._isClosed
      }

      private fun closeDatabase()
      {
          // Unmaps the whole region, then drops this database under the _databases lock.
          Bits.unmapMethod.invoke(null, this._address, this._capacity)
          unloadDatabase(this)
      }

        override fun force(){
            fileChannel.force(false)
        }

        }
        //endregion

    //region Free
        override fun isFree(): Boolean{
            return _accessFile === null
        }
    //endregion

    //region delete / close
    override fun delete(){
        File(filePath).delete()
    }

    override fun close(){
        _accessFile?.close()
    }
        //endregion
}
