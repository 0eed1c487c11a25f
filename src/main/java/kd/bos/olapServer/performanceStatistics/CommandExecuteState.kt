package kd.bos.olapServer.performanceStatistics

/**
 * One step of a command's execution as recorded in a [CommandContext]. A time state marks a
 * moment the command reached (CommandContext.setTimeState); any other state carries a value such
 * as a row count or a lock wait (CommandContext.setState). The order sorts the recorded states.
 */
class CommandExecuteState(val name: String, val isTimeState: Boolean, val order: Int) {

    override fun toString(): String = name

    companion object {
        /**
         * The orders follow the execution steps, since CommandContext lists states sorted by them.
         */
        val begin = CommandExecuteState("begin", true, 0)
        val waitingQueryLock = CommandExecuteState("waitingQueryLock", true, 1)
        /**
         * The time spent waiting for query locks, in nanoseconds.
         */
        val enterQueryLock = CommandExecuteState("enterQueryLock", false, 2)
        val exitQueryLock = CommandExecuteState("exitQueryLock", true, 3)
        /**
         * selectCount and resultCount are value states that hold counts, not times.
         */
        val selectCount = CommandExecuteState("selectCount", false, 4)
        val enterWriteLock = CommandExecuteState("enterWriteLock", true, 5)
        val resultCount = CommandExecuteState("resultCount", false, 6)
        val exitWriteLock = CommandExecuteState("exitWriteLock", true, 7)
    }
}
