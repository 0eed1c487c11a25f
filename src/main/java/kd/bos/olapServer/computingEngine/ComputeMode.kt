/*
 * Names the computation modes: three values with no fields or behaviour.
 */
package kd.bos.olapServer.computingEngine

enum class ComputeMode {
    Default,
    Full,
    FullNull,
}
