/*
 * Builds, for each non-empty sub-workspace of a cube, a bitmap that marks the rows whose dimension
 * keys fail the cube's valid-data filter. build runs the basic workspace on the calling thread and
 * submits each partition workspace to a thread pool, keeping one captured error. Both paths query
 * every dimension plus the row index, turn each row into a key and row index through createSource,
 * and set the bit for rejected rows before forcing the bitmap. When the filter is
 * AlwaysTrueDimensionKeysFilter, the bitmap is deleted instead of rebuilt.
 */
package kd.bos.olapServer.metadata

import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

import kd.bos.olapServer.collections.IReferenceIterator
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.computingEngine.AlwaysTrueDimensionKeysFilter
import kd.bos.olapServer.computingEngine.IDimensionKeysFilter
import kd.bos.olapServer.computingEngine.KeyValueEntry
import kd.bos.olapServer.computingEngine.batchTasks.ReferenceMapIterator2
import kd.bos.olapServer.computingEngine.batchTasks.RowKeyReader
import kd.bos.olapServer.computingEngine.batchTasks.SimpleRowKey
import kd.bos.olapServer.query.IRowIndexIterator
import kd.bos.olapServer.query.QueryBuilder
import kd.bos.olapServer.query.QuerySession
import kd.bos.olapServer.selects.BasicQuerySession
import kd.bos.olapServer.selects.IDimensionSelectField
import kd.bos.olapServer.selects.IQueryReader
import kd.bos.olapServer.selects.IRowIndexSelectField
import kd.bos.olapServer.selects.ISelectFieldCollection
import kd.bos.olapServer.selects.PartitionSelectFieldCollection
import kd.bos.olapServer.selects.SelectFieldCollectionBuilder
import kd.bos.olapServer.storages.AbstractCubeWorkspace
import kd.bos.olapServer.storages.BasicCubeWorkspace
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.PartitionCubeWorkspace
import kd.bos.olapServer.storages.RowIndexUtil
import kd.bos.olapServer.storages.UnMarkDimensionKeys
import kd.bos.olapServer.storages.pools.TaskResourceContainer

internal class InvalidDataMinBitmapBuilder(private val cubeWorkspace: CubeWorkspace) {

	fun build() {
		val cube = cubeWorkspace.metadata
		val filter = cube.validDataRules.validFilter
		val subWorkspaces = cubeWorkspace.subWorkspaces
		// Counts the non-empty sub-workspaces handled so far, so a basic workspace is accepted
		// only as the first of them.
		var cubeWsIndex = 0
		val jobs = ArrayList<Future<*>>()
		var error: Exception? = null
		val taskPool = Executors.newCachedThreadPool()
		for (subWorkspace in subWorkspaces) {
			val subCubeWorkspace = subWorkspace
			val rowCount = subCubeWorkspace.rowCount
			// Empty sub-workspaces are skipped before the counter rises, so they never trip the
			// basic-workspace check.
			if (rowCount == 0) { // 没有分区或者没有数据
				continue
			}
			when (subWorkspace) {
				is BasicCubeWorkspace -> {
					if (cubeWsIndex >= 1)
						throw IllegalArgumentException("error,basicCubeWorkspace must only one.")
					setBasicBitmap(subCubeWorkspace as BasicCubeWorkspace, filter)
				}
				is PartitionCubeWorkspace -> {
					// Exceptions are caught inside the task and stored in error, so job.get()
					// below only waits and does not rethrow them.
					val job = taskPool.submit {
						try {
							setBitmap(subCubeWorkspace as PartitionCubeWorkspace, cube, filter)
						} catch (exc: Exception) {
							// Here this is the builder instance, so all tasks share one lock, and
							// only the first exception recorded is kept.
							synchronized(this) {
								if (error == null)
									error = exc
							}
						}
					}
					jobs.add(job)
				}
				else -> {
					throw NotSupportedException("not support,unknown cubeWorkspace.")
				}
			}
			cubeWsIndex++
		}

		// Waits for every partition job before shutting the pool down, so no bitmap is still being
		// written when build returns.
		for (job in jobs)
			job.get()
		taskPool.shutdown()
		taskPool.awaitTermination(60, TimeUnit.SECONDS)
		if (error != null)
			// The captured var cannot be smart-cast, hence the non-null assertion.
			throw error!!
	}

	private fun setBasicBitmap(subWorkspace: BasicCubeWorkspace, filter: IDimensionKeysFilter) {
		// This when serves only as a type check: any other filter falls through to a full rebuild.
		when (filter) {
			is AlwaysTrueDimensionKeysFilter -> {
				//全部有效，删除所有无效数据标记文件
				subWorkspace.dataStorage.deleteInvalidDataMinBitmap()
				return
			}
		}
		val subCube = subWorkspace.metadata
		// The bitmap is recreated empty, so only rows rejected in this pass end up marked, and use
		// closes it afterwards.
		val invalidBitmap = subWorkspace.dataStorage.recreateInvalidDataMinBitmap()
		invalidBitmap.use {
			val querySession = createBasicQuerySession(subWorkspace, subCube)
			querySession.use { querySession ->
				val querReader = querySession.createReader()
				querReader.use {
					val rowItr = createSource(querReader, subCube)
					while (rowItr.next()) {
						val entry = rowItr.current
						val rowKey = entry.key
						val fullRowIndex = entry.value.toLong()
						val partitionId = RowIndexUtil.getPartitionPosition(fullRowIndex)
						// Every row of the basic workspace must sit at partition position zero,
						// otherwise building stops with an exception.
						if (partitionId != 0)
							throw IllegalArgumentException("error,basicCubeWorkspace position must be zero.")
						val rowIndex = RowIndexUtil.getPartitionRowIndex(fullRowIndex)
						//无效，加入bitmap
						if (!filter.match(rowKey)) {
							invalidBitmap.set(rowIndex)
						}
					}
				}
			}
			// Flushes the set bits to storage before use closes the bitmap.
			invalidBitmap.force()
		}
	}

	/**
	 * Selects all dimensions and asks for the row index field, which createSource expects as the
	 * last select field.
	 */
	private fun createBasicQuerySession(subWorkspace: BasicCubeWorkspace, subCube: Cube): BasicQuerySession {
		val qb = QueryBuilder(subCube)
		for (dim in subCube.dimensions)
			qb.addSelectField(dim.name)
		val query = qb.query
		query.includeRowIndexField = true
		return BasicQuerySession(subWorkspace, query, false)
	}

	/**
	 * Adapts a partition QuerySession to IQueryReader, and its TaskResourceContainer, taken from
	 * the workspace pool, is released on close.
	 */
	private inner class RowIndexQueryReader(querySession: QuerySession, subWorkspace: PartitionCubeWorkspace) : IQueryReader {
		private val _currentQueryIterator: IRowIndexIterator
		private val _selectFields: PartitionSelectFieldCollection
		val res: TaskResourceContainer

		init {
			this.res = TaskResourceContainer(subWorkspace.resourcePool)
			_currentQueryIterator = querySession.build(res)
			_selectFields = PartitionSelectFieldCollection(querySession.query)
			val selectedFieldsBuilder = SelectFieldCollectionBuilder(
				res, subWorkspace.rowCount, _currentQueryIterator)
			// Binds the select fields to this partition's rows through the builder made from the
			// iterator and row count.
			_selectFields.updateProxyField(subWorkspace, selectedFieldsBuilder, querySession)
		}

		override val selectFields: ISelectFieldCollection
			get() = _selectFields

		override fun next(): Boolean {
			return _currentQueryIterator.next()
		}

		override fun close() {
			res.close()
		}
	}


	private fun setBitmap(subWorkspace: PartitionCubeWorkspace, cube: Cube, filter: IDimensionKeysFilter) {
		when (filter) {
			is AlwaysTrueDimensionKeysFilter -> {
				//全部有效，删除所有无效数据标记文件
				subWorkspace.dataStorage.deleteInvalidDataMinBitmap()
				return
			}
		}
		val invalidBitmap = subWorkspace.dataStorage.recreateInvalidDataMinBitmap()
		invalidBitmap.use {
			val subCube = subWorkspace.metadata
			val qb = QueryBuilder(subCube)
			for (dim in subCube.dimensions)
				qb.addSelectField(dim.name)
			val query = qb.query
			query.includeRowIndexField = true
			val querySession = QuerySession(subWorkspace, query, null)
			val querReader = RowIndexQueryReader(querySession, subWorkspace)
			querReader.use {
				val rowItr = createSource(querReader, subCube)
				while (rowItr.next()) {
					val entry = rowItr.current
					val rowKey = entry.key
					val fullRowIndex = entry.value.toLong()
					val rowIndex = RowIndexUtil.getPartitionRowIndex(fullRowIndex)
					// Wraps the partition key with the full cube and the partition item, so the
					// filter is matched against that rather than the bare sub-cube key.
					val pk = UnMarkDimensionKeys(cube, subWorkspace.partitionItem, rowKey)
					if (!filter.match(pk)) {
						invalidBitmap.set(rowIndex)
					}
				}
			}
			invalidBitmap.force()
		}
	}

	/**
	 * A single refArray and a single entry are reused for every row, so each returned entry is
	 * overwritten by the next call and must be used before it.
	 */
	private fun createSource(queryReader: IQueryReader, cube: Cube): IReferenceIterator<KeyValueEntry<SimpleRowKey, Long>> {
		// every select field except the last one (the row index field) is a dimension field
		val fields = queryReader.selectFields.run {
			// With 3 dimensions the query has 4 select fields, so count - 1 = 3 dimension fields
			// go into the array.
			Array<IDimensionSelectField>(count - 1) { get(it) as IDimensionSelectField }
		}
		val rc = RowKeyReader(cube, fields)
		val rowIndexfield = queryReader.selectFields.get("__rowIndex__") as IRowIndexSelectField
		val dimensionsCount = cube.dimensions.count
		val refArray = IntArray(dimensionsCount)
		val rowKey = SimpleRowKey(cube, refArray)
		val entry = KeyValueEntry<SimpleRowKey, Long>(rowKey, rowIndexfield.current)

		// Each step advances the reader, refills the key from the current dimension values and
		// copies the current row index.
		return ReferenceMapIterator2(queryReader) {
			rc.fill(refArray)
			entry.value = rowIndexfield.current
			entry
		}
	}

}
