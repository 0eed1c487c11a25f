/*
 * Exposes an XObject through the read-only property x.
 */
package kd.bos.olapServer.metadata.xObjectStorages

interface IXObjectView {
    val x: XObject
}
