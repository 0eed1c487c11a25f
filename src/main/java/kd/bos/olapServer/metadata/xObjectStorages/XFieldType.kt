/*
 * Lists the value kinds an XField can declare; checkValue handles every case.
 */
package kd.bos.olapServer.metadata.xObjectStorages

enum class XFieldType{
    Int32,
    Boolean,
    String,
    UUID,
    XObject,
    List,
}
