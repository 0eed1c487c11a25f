/*
 * Defines five bitmap variants as plain enum constants with no fields or behavior.
 */
package kd.bos.olapServer.storages.selectors

enum class BitmapTypes{
    ZIP,ROARING,MIN,MINV2,BASIC
}
