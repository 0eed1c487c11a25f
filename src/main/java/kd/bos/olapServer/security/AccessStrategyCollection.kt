/*
 * Keeps a list of access strategies and folds their forbidden-privilege bit masks into one allowed
 * mask. verify can then check all of an action's required bits with a single AND. On failure it
 * throws with the messages of each strategy that blocks one of those bits.
 */
package kd.bos.olapServer.security

class AccessStrategyCollection {

    /**
     * Allowed bits: -1 (every bit) while no strategy is held, else the AND of each strategy's
     * inverted forbid mask.
     */
    private var _privilegeValue: Int = -1

    private var _accessStrategies: Array<IAccessStrategy> = arrayOf()

    @Synchronized
    fun add(accessStrategy: IAccessStrategy) {
        // A zero forbid mask blocks nothing, so such strategies are never stored.
        if (accessStrategy.forbidPrivilege != PrivilegeType.None.code) {
            _accessStrategies += accessStrategy
            refreshAccessStrategy()
        }
    }

    @Synchronized
    fun remove(accessStrategy: IAccessStrategy) {

        var index = -1

        for ((i, strategy) in _accessStrategies.withIndex()) {
            if (strategy === accessStrategy) {
                index = i
                break
            }
        }

        if (index < 0) return

        _accessStrategies = Array(_accessStrategies.size - 1) {
            if (it < index)
                _accessStrategies[it]
            else
                _accessStrategies[it + 1]
        }

        refreshAccessStrategy()
    }

    private fun refreshAccessStrategy() {
        var privilegeValue = -1
        _accessStrategies.forEach { privilegeValue = privilegeValue and it.forbidPrivilege.inv() }
        _privilegeValue = privilegeValue
    }

    fun verify(action: OlapActions) {
        val actionCode = action.code

        // Example: a Slave strategy forbids ~105, so the mask is 105; ActionWrite needs 3, and 105
        // and 3 is 1, so the check fails.
        if (_privilegeValue and actionCode == actionCode)
            return

        val message = _accessStrategies
            .filter { it.forbidPrivilege and actionCode != 0 }
            .joinToString(System.lineSeparator()) { it.message }

        if (message.isNotEmpty()) {
            throw RuntimeException(message)
        }
    }
}
