/*
 * Pairs an Int key with a typed value, using data-class equality.
 */
package kd.bos.olapServer.metadata.xObjectStorages

data class IntKeyValue<T>(val key: Int, val value: T)
