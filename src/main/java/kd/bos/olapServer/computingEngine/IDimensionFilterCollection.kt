package kd.bos.olapServer.computingEngine

/**
 * Scope built from dimension filters; isEmptyScope tells when no rows can match.
 */
interface IDimensionFilterCollection {
   val isEmptyScope: Boolean
}
