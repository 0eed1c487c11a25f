/*
 * Base type for event arguments, with a shared empty Default instance.
 */
package kd.bos.olapServer.common

open class EventArgs {
    object Default : EventArgs();
}
