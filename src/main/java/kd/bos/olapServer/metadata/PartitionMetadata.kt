/*
 * Maps a cube's partition dimensions, which must sit at consecutive positions, to one partition
 * number per cell key, and lists every partition with a name. The companion factory picks a
 * subclass by dimension count. Each subclass validates the dimensions through
 * createDimGroupBasePosArray when it is built and keeps the strides and key positions that
 * getPartitionPosition needs. The number is mixed-radix: each member index is multiplied by the
 * product of the member counts of the dimensions after it, and the last dimension's index is added
 * as is.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.collections.objectModel.IImmutableCollection
import kd.bos.olapServer.collections.objectModel.ImmutableArray
import kd.bos.olapServer.computingEngine.IntArraySequenceBuilder
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.tools.Res

/**
 * An empty dimension array fails the require in init, so every subclass can read partitionDims[0].
 */
abstract class PartitionMetadata(xId: Int, private val partitionDims: Array<Dimension>) : AbstractMetadata(xId), ICubePartitionMetadata {
	private val _partitionDimensions: ImmutableArray<Dimension>

	init {
		require(partitionDims.isNotEmpty())
		_partitionDimensions = ImmutableArray(partitionDims)
	}

	protected val startDimensionPos: Int
		get() = partitionDims[0].position

	/**
	 * Requires dimension i to sit at startDimensionPos + i and to have members, then returns
	 * strides for all but the last dimension. A dimension that repeats the previous position
	 * raises the duplicate error instead of the require failure. For member counts 3, 4 and 5 the
	 * total is 60 and the result is [20, 5].
	 */
	protected fun createDimGroupBasePosArray(): IntArray {
		val dimsMemberCount = IntArray(partitionDims.size)
		var partitionCount = 1L
		for (i in partitionDims.indices) {
			val currentDim = partitionDims[i]
			if (startDimensionPos + i - 1 == currentDim.position) {
				throw Res.getRuntimeException(Res.MetadataBuilderCollectionException_2, "partition.dimensions", currentDim.name);
			}
			require(startDimensionPos + i == currentDim.position)
			val memberCount = currentDim.memberCount
			require(memberCount > 0)
			partitionCount *= memberCount
			dimsMemberCount[i] = memberCount
		}
		// The product is kept in a Long and must not exceed 0xFFFFFF, so any partition number fits
		// in an Int.
		if (partitionCount !in 0..0xFFFFFF) {
			throw Res.getNotSupportedException(Res.CubeException_1, partitionCount)
		}
		return IntArray(partitionDims.size - 1) { i -> calcProductSum(dimsMemberCount, i + 1) }
	}

	/**
	 * Multiplies sourceArray from startPos to the end; for [3, 4, 5] and startPos 1 it gives 20.
	 */
	private fun calcProductSum(sourceArray: IntArray, startPos: Int): Int =
			(startPos + 1 until sourceArray.size).fold(sourceArray[startPos], { sum, index -> sum * sourceArray[index] })

	/**
	 * Builds a new list on each read. The item array is shared with the sequence builder, which is
	 * given the range 0 to count - 1 for every dimension; after each successful next() the indexes
	 * in item choose one member per dimension.
	 */
	override val allPartitionItems: List<IPartitionItem> get() {
		require(partitionDims.isNotEmpty())
		val result = mutableListOf<IPartitionItem>()
		val item = IntArray(partitionDims.size) { -1 }
		val itemBuilder = IntArraySequenceBuilder(item)
		val itemName = StringBuilder()
		partitionDims.indices.forEach {
			itemBuilder.setRangeValue(it, 0, partitionDims[it].members.count - 1)
		}
		val itemItr = itemBuilder.build()
		var position = 0
		while (itemItr.next()) {
			val fixMembers = Array(partitionDims.size) { i -> partitionDims[i].members[item[i]] }
			itemName.append(fixMembers[0].name)
			(1 until fixMembers.size).forEach { itemName.append('&' + fixMembers[it].name) }
			val s = itemName.toString()
			result.add(PartitionItem(position, s, startDimensionPos, fixMembers))
			// Clears the buffer so the next name does not start with this one.
			itemName.setLength(0)
			position++
		}
		return result
	}

	override val partitionDimensions: IImmutableCollection<Dimension>
		get() = _partitionDimensions

	companion object {
		/**
		 * Any size other than 1 to 3, including 0, goes to MultiplePartitionMetadata, where 0
		 * fails the base require.
		 */
		fun create(xId: Int, partitionDims: Array<Dimension>): ICubePartitionMetadata {
			val metadata: ICubePartitionMetadata = when (partitionDims.size) {
				1 -> SinglePartitionMetadata(xId, partitionDims)
				2 -> TwoPartitionMetadata(xId, partitionDims)
				3 -> ThreePartitionMetadata(xId, partitionDims)
				else -> MultiplePartitionMetadata(xId, partitionDims)
			}
			return metadata
		}
	}

	private class SinglePartitionMetadata(xId: Int, partitionDims: Array<Dimension>) : PartitionMetadata(xId, partitionDims) {
		private val aPos: Int
		init {
			// Called only for validation, since the stride array is empty for one dimension.
			createDimGroupBasePosArray()
			aPos = startDimensionPos
		}

		override fun getPartitionPosition(keys: IDimensionKeys): Int = keys[aPos]
	}

	private class TwoPartitionMetadata(xId: Int, partitionDims: Array<Dimension>) : PartitionMetadata(xId, partitionDims) {
		private val firstGroupBase: Int
		private val aPos: Int
		private val bPos: Int
		init {
			val dimGroupBasePos = createDimGroupBasePosArray()
			firstGroupBase = dimGroupBasePos[0]
			aPos = startDimensionPos
			bPos = aPos + 1
		}

		/**
		 * With member counts 3 and 4, firstGroupBase is 4, so keys 2 and 1 give 9.
		 */
		override fun getPartitionPosition(keys: IDimensionKeys): Int = firstGroupBase * keys[aPos] + keys[bPos]
	}

	private class ThreePartitionMetadata(xId: Int, partitionDims: Array<Dimension>) : PartitionMetadata(xId, partitionDims) {
		private val firstGroupBase: Int
		private val aPos: Int
		private val secondGroupBase: Int
		private val bPos: Int
		private val cPos: Int
		init {
			val dimGroupBasePos = createDimGroupBasePosArray()
			firstGroupBase = dimGroupBasePos[0]
			aPos = startDimensionPos
			secondGroupBase = dimGroupBasePos[1]
			bPos = aPos + 1
			cPos = aPos + 2
		}

		override fun getPartitionPosition(keys: IDimensionKeys): Int = firstGroupBase * keys[aPos] + secondGroupBase * keys[bPos] + keys[cPos];
	}

	private class MultiplePartitionMetadata(xId: Int, partitionDims: Array<Dimension>) : PartitionMetadata(xId, partitionDims) {
		private val _dimGroupBasePos: IntArray = createDimGroupBasePosArray()
		private val _startDimensionPos: Int = startDimensionPos

		/**
		 * Sums stride times key for every dimension but the last, then adds the last dimension's
		 * key, which sits just past the stride array.
		 */
		override fun getPartitionPosition(keys: IDimensionKeys): Int = _dimGroupBasePos.foldIndexed(0, { pos, resultPos, value -> resultPos + _dimGroupBasePos[pos] * keys[pos + _startDimensionPos] }) +
				keys[_startDimensionPos + _dimGroupBasePos.size]
	}
}
