/*
 * A container filter that matches as soon as any child matches, stopping at the first hit, and
 * otherwise returns false.
 */
package kd.bos.olapServer.query.models

import kd.bos.olapServer.dataEntities.IDimensionKeys

class OrFilter : ContainerFilter() {

    override val keyword: String
        get() = "or"

    override fun match(keys: IDimensionKeys): Boolean {
        for (item in children) {
            if (item.match(keys)) {
                return true
            }
        }

        return false
    }
}
