/*
 * Measure field that only supplies a name; reading its current value throws NotSupportedException.
 */
package kd.bos.olapServer.selects

import kd.bos.olapServer.common.NotSupportedException

internal class EmptyMeasureSelectField(private val measureName: String) : IMeasureSelectField {
    override val name: String get() = measureName
    override val current: Any? get() = throw NotSupportedException()
}
