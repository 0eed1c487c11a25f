/*
 * Rejects every key, has no children and prints as "empty"; reading its children throws
 * NotSupportedException rather than returning an empty iterator.
 */
package kd.bos.olapServer.query.models

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.dataEntities.IDimensionKeys

class EmptyFilter : Filter(){
    override val hasChildren: Boolean
        get() = false

    override val children: Iterator<Filter>
        get() = throw NotSupportedException()

    override fun toString(): String {
        return "empty";
    }

    override fun match(keys: IDimensionKeys): Boolean {
        return false;
    }
}
