/*
 * Writes input rows into the workspace's row list while holding the cube's exclusive data lock
 * from construction until close, inside one transaction. Adds and updates can pass through an
 * optional add-or-update strategy. Each reported write records its row index and key and forwards
 * to an optional cube data observer that plugins create through the creating event. The writer
 * also acts as that observer's context (index, key, transaction id) and as the row list's
 * callback. Callers write rows, call force to flush, notify and commit, then call close to release
 * the lock.
 */
package kd.bos.olapServer.storages

import java.io.Closeable

import kd.bos.olapServer.collections.IAddOrUpdateStrategy
import kd.bos.olapServer.collections.IMutableDictionaryObserver
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.dataEntities.IMeasureValues
import kd.bos.olapServer.dataEntities.allValuesIsUndefined
import kd.bos.olapServer.storages.plugins.InputRowWriterCreatingEventArgs
import kd.bos.olapServer.transactions.ITransaction
import kd.bos.olapServer.transactions.TransactionStatus

class BasicInputRowWriter(cubeWorkspace: CubeWorkspace, realWorkspace: BasicCubeWorkspace, private val _tran: ITransaction, override val strategy: IAddOrUpdateStrategy<IMeasureValues>?, dataLock: CubeDataLock) : IInputRowWriter, ICubeDataObserverContext, IMutableDictionaryObserver<IDimensionKeys, IMeasureValues> {
    private var _writeLock: Closeable?
    private val _lockTime: Long
    private val inputRowList: InputRowList
    private var writeCount: Long = 0
    private val creatingEventArgs = InputRowWriterCreatingEventArgs(this)
    private val _observer: ICubeDataObserver?
    private var _index: Int
    private var _currentKey: IDimensionKeys
    override val cubeId: Int

    init {
        // Measures in nanoseconds how long getting the write lock blocked; writeLockTime exposes
        // the result.
        val start = System.nanoTime()
        this._writeLock = dataLock.writeLock
        this._lockTime = System.nanoTime() - start

        try {

            inputRowList = realWorkspace.inputRowList
            cubeWorkspace.inputRowWriterCreating.invoke(cubeWorkspace.plugins.context, creatingEventArgs)
            _observer = creatingEventArgs.createCubeDataObserver()
        } catch (ex: Throwable) {
            // The lock is already held at this point, so a failure in the plugin event or in
            // creating the observer must release it before rethrowing, or the cube would stay
            // write-locked.
            _writeLock?.close()
            throw ex
        }

        // These stay -1 and EmptyDimensionKeys until the first reported write.
        this._index = -1
        this._currentKey = EmptyDimensionKeys
        this.cubeId = cubeWorkspace.cubeId
    }

    override fun addOrUpdate(key: IDimensionKeys, value: IMeasureValues): Boolean {
        // The writer is passed as the list's callback only when an observer exists, so onAdded and
        // onUpdated fire only then; the result is true only when the list returns a negative
        // value.
        return this.inputRowList.addOrUpdate(key, value, this.strategy, if (this._observer == null) null else this) < 0
    }

    override fun add(key: IDimensionKeys, values: IMeasureValues) {
        // A null strategy counts as allowing the add; only canAdd() returning false skips it.
        if (this.strategy?.canAdd() != false) {
            this._index = this.inputRowList.add(key, values)
            this._currentKey = key
            ++this.writeCount
            this._observer?.onAdded(key, values)
        }
    }

    override fun update(rowIndex: Long, values: IMeasureValues) {
        // rowIndex must be a non-negative value below Int.MAX_VALUE: 5L passes and becomes index
        // 5, while -1L throws IllegalArgumentException.
        require(0 <= rowIndex && rowIndex < 2147483647)
        val index = rowIndex.toInt()
        // With a strategy that supports modified values, modifiedValue combines the row's stored
        // values with the incoming ones; otherwise the incoming values replace them.
        val newValues = if (this.strategy != null && this.strategy.supportModifiedValue) this.strategy.modifiedValue(this.inputRowList.getMeasureValues(index), values) else values
        val key = this.inputRowList.update(index, newValues)
        if (this._observer != null) {
            // An update whose values are all undefined is still written, but it is not reported,
            // and index, key and writeCount stay unchanged.
            if (!newValues.allValuesIsUndefined()) {
                this._index = index
                this._currentKey = key
                ++this.writeCount
                this._observer.onUpdated(key, newValues)
            }
        }
    }

    /**
     * These partitioned overloads ignore the partition id and write straight to the list,
     * bypassing the strategy, the observer and writeCount.
     */
    override fun add(partionId: Int, key: IDimensionKeys, values: IMeasureValues) {

        this.inputRowList.add(key, values)

    }

    override fun update(partionId: Int, rowIndex: Int, values: IMeasureValues) {

        this.inputRowList.update(rowIndex, values)

    }

    /**
     * The list calls this back from addOrUpdate with the position it used for the row.
     */
    override fun onAdded(addIndex: Int, key: IDimensionKeys, value: IMeasureValues) {
        if (this._observer != null) {
            this._index = addIndex
            this._currentKey = key
            ++this.writeCount
            this._observer.onAdded(key, value)
        }
    }

    override fun onUpdated(updateIndex: Int, key: IDimensionKeys, value: IMeasureValues) {
        if (this._observer != null) {
            if (!value.allValuesIsUndefined()) {
                this._index = updateIndex
                this._currentKey = key
                ++this.writeCount
                this._observer.onUpdated(key, value)
            }
        }
    }

    override val tid: Long
        get() {
            return this._tran.version.id
        }

    /**
     * The writer has no partitions, so it reports -1, and globalIndex is just index widened to
     * Long.
     */
    override val partitionId: Int
        get() {
            return -1
        }

    override val index: Int
        get() {
            return this._index
        }

    override val globalIndex: Long
        get() {
            return this._index.toLong()
        }

    override val keyInPartition: IDimensionKeys
        get() {
            return this._currentKey
        }

    /**
     * The list is flushed first, then the observer gets onForcePartition and then onForce, and the
     * commit comes last, so a throw in an earlier step leaves the transaction uncommitted; the
     * observer is not notified when no write was recorded.
     */
    override fun force() {
        this.inputRowList.force()
        if (this.writeCount > 0) {
            this._observer?.onForcePartition()
            this._observer?.onForce()
        }

        this._tran.commit()
    }

    /**
     * Releases the write lock first, then rolls the transaction back if it is still Active.
     */
    override fun close() {
        this._writeLock?.close()

        if (this._tran.state == TransactionStatus.Active) {
            this._tran.rollback()
        }
    }

    override val writeLockTime: Long
        get() = this._lockTime
    override val transactionId: Long
        get() {
            return this._tran.version.id
        }
}
