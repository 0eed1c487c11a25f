/*
 * Measure field proxy that forwards current to the wrapped real field and also carries a Measure.
 */
package kd.bos.olapServer.selects

import kd.bos.olapServer.metadata.Measure

class MeasureSelectFieldProxy(val dimension:Measure,realField:IMeasureSelectField) : SelectFieldProxy<IMeasureSelectField>(realField), IMeasureSelectField {
    override val current: Any? get() = realField.current
}
