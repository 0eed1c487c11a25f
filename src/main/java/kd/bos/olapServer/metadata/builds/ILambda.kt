package kd.bos.olapServer.metadata.builds

/**
 * A calculation expression in its serializable form, such as AggLambda.
 */
interface ILambda
