/*
 * Mutable holder for one computed measure value and its target key index in the main cube.
 */
package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.common.undefined

class ComputingResult(measureValue: Any? = undefined, targetKeyIndexAtMainCube: Long = -2.toLong()) {
    var measureValue: Any? = measureValue

    var targetKeyIndexAtMainCube: Long = targetKeyIndexAtMainCube
}
