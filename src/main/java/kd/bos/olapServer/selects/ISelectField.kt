/*
 * Base for select columns: a name plus the value at the reader's current position.
 */
package kd.bos.olapServer.selects

interface ISelectField {
    val name:String
    val currentValue:Any?
}
