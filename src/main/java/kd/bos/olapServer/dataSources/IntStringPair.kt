package kd.bos.olapServer.dataSources

/**
 * Pairs a number with a string value.
 */
data class IntStringPair(val Number: Int, val Value: String)
