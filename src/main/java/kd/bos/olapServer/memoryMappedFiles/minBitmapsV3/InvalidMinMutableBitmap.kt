/*
 * Collects row bits for one 64-bit word at a time. The word goes to the wrapped bitmap through
 * update only when a different word is touched or on force, and force also flushes the wrapped
 * bitmap if it is an IDataContainer.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmapsV3

import java.io.Closeable

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.IMinMutableBitmap

class InvalidMinMutableBitmap(private val bitmap: IMinMutableBitmap) : IDataContainer {
	private var lastLong: Long = 0L
	private var lastLongIndex: Int = 0
	private var _dirty = false
	private var _isClosed = false

	fun set(rowIndex: Int) {
		// Example: row 130 sets bit 2 of word 2.
		val bit = rowIndex % 64
		val longIndex = rowIndex / 64
		if (longIndex != lastLongIndex) {
			updateLastLong()
			this.lastLongIndex = longIndex
		}
		this.lastLong = this.lastLong or (1L shl bit)
		this._dirty = true
	}

	private fun updateLastLong() {
		// Zero words are never written, so the initial word 0 with no bits set causes no update.
		if (lastLong != 0L) {
			bitmap.update(lastLongIndex, lastLong)
			lastLong = 0L
		}
	}

	override fun force() {
		if (_dirty) {
			updateLastLong()
			(bitmap as? IDataContainer)?.force()
			this._dirty = false
		}
	}

	override fun close() {
		if (!_isClosed) {
			(bitmap as? Closeable)?.close()
			_isClosed = true
		}
	}
}
