/*
 * Holds one valid set's dimension filter items under a metadata id.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.dataSources.XDimensionFilterCollection

class XValidSet(xId: Int, val filterItems: XDimensionFilterCollection) : AbstractMetadata(xId) {
}
