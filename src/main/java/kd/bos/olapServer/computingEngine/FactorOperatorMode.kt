/*
 * Classifies a factor's operator as plus, subtract, or anything else.
 */
package kd.bos.olapServer.computingEngine

internal enum class FactorOperatorMode {
    PLUS,
    SUBTRACT,
    OTHER,
}
