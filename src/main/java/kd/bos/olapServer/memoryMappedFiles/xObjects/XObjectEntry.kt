/*
 * Mutable holder for one entry's object, field and chain link.
 */
package kd.bos.olapServer.memoryMappedFiles.xObjects

class XObjectEntry(
    var objectId : Int,
    var fieldId : Int,
    var next : Int) {

}
