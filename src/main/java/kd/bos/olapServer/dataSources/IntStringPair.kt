/*
 * Immutable pairing of an integer with a string, with equality and hashing based on both values.
 */
package kd.bos.olapServer.dataSources

data class IntStringPair(val number: Int, val value: String)
