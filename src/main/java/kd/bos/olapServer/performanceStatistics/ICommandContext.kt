/*
 * Describes a command's transaction version, state and execute time, iterating state–Long pairs.
 */
package kd.bos.olapServer.performanceStatistics

interface ICommandContext : Iterable<Pair<CommandExecuteState, Long>> {
    val transactionVersion: Long
    val state: CommandExecuteState
    fun executeTime(): Long
}
