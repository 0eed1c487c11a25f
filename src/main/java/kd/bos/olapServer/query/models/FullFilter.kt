/*
 * A leaf filter that matches every key set. It has no children, so freeze stops here and asking
 * for its children throws.
 */
package kd.bos.olapServer.query.models

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.dataEntities.IDimensionKeys

class FullFilter : Filter() {

    override val hasChildren: Boolean
        get() = false
    override val children: Iterator<Filter>
        get() {
            throw NotSupportedException()
        }

    override fun toString(): String {
        return "full"
    }

    override fun match(keys: IDimensionKeys): Boolean {
        return true
    }
}
