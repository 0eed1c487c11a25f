/*
 * Hands out transaction ids from one shared atomic counter and tracks each transaction's
 * lifecycle. createTransactionManager seeds the counter from commands*.log files in a directory.
 * Each beginTransaction advances the counter, and the new Transaction keeps that value as its id,
 * so an id is taken when a transaction begins, not when it commits. A transaction starts Active
 * and moves once to Committed or Aborted; close rolls back one still Active.
 */
package kd.bos.olapServer.transactions

import java.io.File
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max

import kd.bos.olapServer.backup.sequenceLog.SeqLogSetting
import kd.bos.olapServer.tools.Res

/**
 * 事务管理员类，需要的属性：事务id，事务日志记录
 */
class TransactionManager(lastTransactionId:Long = 0){

	private val _lastTransactionId = AtomicLong(lastTransactionId)

	companion object  {
		fun createTransactionManager(rootPath: String): TransactionManager {
			var lastVersion = 0L
			val files = File(rootPath).listFiles()

			if (files != null) {
				//遍历commands*.log日志文件，遇到起始id不小于结束id的文件时从文件中读取最后的id
				val destination = files.filter { p -> p.name.startsWith("commands") && p.name.endsWith(".log") }
				for(file in destination){
					val versions = SeqLogSetting.getStartAndEnd(file.name,8)
					// When start is below end, end is only a candidate and scanning continues;
					// otherwise the last id is read from that file and the scan stops.
					if(versions.first < versions.second){
						lastVersion = max(lastVersion,versions.second)
						continue
					}
					else {
						// This replaces, rather than takes the max with, any value found in files
						// scanned earlier.
						lastVersion = SeqLogSetting.getLastId(file,versions.second)
						break
					}
				}
			}
			// With no directory or no matching files, the counter starts at 0, so the first
			// transaction gets id 1.
			return TransactionManager(lastVersion)
		}
	}

	/**
	 * 更新最新的事务Id
	 * @param newVersion 新的事务Id
     */
	fun updateVersion(newVersion:Long){

		// Overwrites the counter even with a smaller value; after updateVersion(50) the next
		// transaction gets id 51.
		_lastTransactionId.set(newVersion)
	}

	/**
	 * 开启事务
	 */
	fun beginTransaction(): ITransaction {
		return Transaction()
	}

	/**
	 * 获得最新的事务Id
	 */
	val lastCommittedTransactionId:Long
		get() = _lastTransactionId.get()

	private inner class Transaction : ITransaction {
		// Taken at construction: a counter at 7 gives id 8 and leaves the counter at 8.
		private var _id:Long = _lastTransactionId.incrementAndGet()

		override fun commit() {
			if(_isClosed)
				throw Res.getRuntimeException(Res.TransactionManagerException_1)
			
			if(_state != TransactionStatus.Active)
				throw Res.getRuntimeException(Res.TransactionManagerException_2)


			_state = TransactionStatus.Committed

		}

		override fun rollback() {
			if(_isClosed)
				throw Res.getRuntimeException(Res.TransactionManagerException_1)
			
			if(_state != TransactionStatus.Active)
				throw Res.getRuntimeException(Res.TransactionManagerException_2)

			_state = TransactionStatus.Aborted
		}

		private val _version = MutableTransactionVersion()
		override val version: ITransactionVersion
			get() = _version

		private var _state:TransactionStatus = TransactionStatus.Active
		override val state: TransactionStatus
			get() = _state

		private var _isClosed:Boolean = false
		// Close may be called repeatedly; rollback must run before the closed flag is set, since
		// rollback throws on a closed transaction.
		override fun close(){
			if(!_isClosed){
				if(_state == TransactionStatus.Active)
					rollback()
				_isClosed = true
			}
		}

		// Reads id and closed flag live from the enclosing transaction, so holders of the version
		// see a later close.
		private inner class MutableTransactionVersion : ITransactionVersion {
			override val id: Long
				get() = _id
			override val isClosed: Boolean
				get() = _isClosed


		}


	}
}
