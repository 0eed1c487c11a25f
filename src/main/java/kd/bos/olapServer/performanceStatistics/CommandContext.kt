package kd.bos.olapServer.performanceStatistics

/**
 * Records how far a command has come: each time state with the nanoseconds elapsed since the
 * context was created (the begin state, 0), each value state with its value, and the id of the
 * transaction the command wrote in. Recording a state again replaces its earlier value. Safe to
 * use from several threads.
 */
open class CommandContext : ICommandContext {
    private val _beginTime = System.nanoTime()
    /**
     * LinkedHashMap is not thread-safe, so every access is made under its lock.
     */
    private val _values = LinkedHashMap<CommandExecuteState, Long>()
    @Volatile
    private var _state: CommandExecuteState = CommandExecuteState.begin
    @Volatile
    private var _transactionVersion: Long = -1L

    init {
        // The begin state is at elapsed time 0 by definition.
        _values[CommandExecuteState.begin] = 0L
    }

    /**
     * The id of the transaction the command wrote in, or -1 when it wrote none.
     */
    override val transactionVersion: Long
        get() = _transactionVersion

    /**
     * The time state reached last.
     */
    override val state: CommandExecuteState
        get() = _state

    /**
     * Nanoseconds since the command began.
     */
    override fun executeTime(): Long = System.nanoTime() - _beginTime

    fun setTimeState(state: CommandExecuteState) {
        setTimeState(state, System.nanoTime())
    }

    /**
     * Records that the command reached [state] at [nanoTime], a System.nanoTime() value.
     */
    fun setTimeState(state: CommandExecuteState, nanoTime: Long) {
        synchronized(_values) {
            // A state reached 5 ms after creation is stored as 5_000_000.
            _values[state] = nanoTime - _beginTime
            _state = state
        }
    }

    fun setState(state: CommandExecuteState, value: Long) {
        synchronized(_values) {
            // A value state leaves the current time state unchanged.
            _values[state] = value
        }
    }

    fun updateTransactionVersion(id: Long) {
        _transactionVersion = id
    }

    /**
     * The recorded states sorted by their order, with their values.
     */
    override fun iterator(): Iterator<Pair<CommandExecuteState, Long>> {
        val pairs = synchronized(_values) {
            // The map is copied under the lock and sorted outside it.
            _values.map { Pair(it.key, it.value) }
        }
        // A state recorded again keeps its first insertion position, so the order is applied by
        // sorting.
        return pairs.sortedBy { it.first.order }.iterator()
    }
}
