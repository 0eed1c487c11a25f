/*
 * Matches a key only when every child filter matches it; with no children, match returns true.
 */
package kd.bos.olapServer.query.models

import kd.bos.olapServer.dataEntities.IDimensionKeys

class AndFilter : ContainerFilter(){
    override val keyword: String
        get() = "and"

    override fun match(keys: IDimensionKeys): Boolean {
        for (item in children)
            if (!item.match(keys)) return false;
        return true
    }
}
