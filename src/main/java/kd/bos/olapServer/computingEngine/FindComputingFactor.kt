/*
 * Matches candidate override data against a base row key while honouring the command's scope
 * filter. The constructor turns each filter into a bitset of member positions per dimension.
 * findFactors returns a lazy iterator, and each next() advances to the next candidate whose keys
 * match. A candidate matches when its count equals the key's, each overridden position equals the
 * key's member, and each non-overridden (-1) position lies inside that dimension's scope bitset,
 * or that bitset is empty. Call next() before reading current.
 */
package kd.bos.olapServer.computingEngine

import java.util.BitSet

import kd.bos.olapServer.collections.IReferenceIterator
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.dataSources.ComputingCommandInfo
import kd.bos.olapServer.metadata.Cube

class FindComputingFactor(cube: Cube, scope: ComputingCommandInfo) {
   private val scopeArray: Array<BitSet>

   init {
      // One bitset per dimension, indexed by dimension position; an empty bitset means the
      // dimension is unrestricted.
      this.scopeArray = Array(cube.dimensions.count()) { BitSet() }
      val indexer = HashMap<String, Int>()

      for(x in 0 until this.scopeArray.size) {
         val dimension = cube.dimensions[x]
         indexer[dimension.name] = x
      }

      for(item in scope.filter) {
         val index = indexer[item.name] ?: -1
         if (index == -1) {
            // A filter naming a dimension that is not in the cube is rejected.
            throw IllegalArgumentException("Failed requirement.")
         }

         for(memberName in item.values) {
            this.scopeArray[index].set(cube.dimensions[index].members[memberName].position, true)
         }
      }

   }

   fun findFactors(baseRowKey: IDimensionKeys, factors: Array<OverrideData>): IReferenceIterator<OverrideData> {
      return this.FactorIterator(baseRowKey, factors)
   }

   private inner class FactorIterator(private val baseRowKey: IDimensionKeys, private val factors: Array<OverrideData>) : IReferenceIterator<OverrideData> {
      /**
       * Starts at -1 so the first next() tests factor 0. Reading current before any match throws.
       */
      private var index = -1
      private var _current: OverrideData? = null
      override val current: OverrideData
         get() = this._current!!

      override operator fun next(): Boolean {
         do {
            ++this.index
            if (this.index >= this.factors.size) {
               return false
            }
         } while(!this.compareKeys(this.baseRowKey, this.factors[this.index]))

         this._current = this.factors[this.index]
         return true
      }

      private fun compareKeys(baseRowKey: IDimensionKeys, overrideKey: OverrideData): Boolean {
         if (baseRowKey.count != overrideKey.count) {
            return false
         } else {
            for(i in 0 until baseRowKey.count) {
               // Example: with scope bits {2,4} on dimension i, key member 4 passes and key member
               // 3 fails.
               if (overrideKey[i] == -1) {
                  val c = scopeArray[i]
                  if (!c.isEmpty && !c[baseRowKey[i]]) {
                     return false
                  }
               } else if (baseRowKey[i] != overrideKey[i]) {
                  return false
               }
            }

            return true
         }
      }
   }
}
