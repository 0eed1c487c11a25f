/*
 * Values read during evaluation, looked up by factor, member, override data or string, plus
 * indexed internal variables.
 */
package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.metadata.Member

interface IComputingScope {
   fun getValue(factor: Factor): Any?
   fun getValue(member: Member): Any?
   fun getValue(data: OverrideData): Any?
   fun getValue(dimAndMembers: String): Any?
   fun getInternalVariable(varIndex: Int): Any
}
