/*
 * Declares an iterable set of factors, looked up by name or override data.
 */
package kd.bos.olapServer.computingEngine

interface IFactorCollection : Iterable<Factor> {
    fun getFactor(name: String): Factor
    fun getFactor(data: OverrideData): Factor
}
