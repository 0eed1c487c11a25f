package kd.bos.olapServer.replication

/**
 * A log sequence number: a byte position in the redo stream (see LSNUtil).
 */
typealias LSN = Long
