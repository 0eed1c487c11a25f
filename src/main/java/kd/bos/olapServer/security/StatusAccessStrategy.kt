/*
 * Builds an access strategy from a replication status. The status selects the privilege bits that
 * stay allowed, and the stored forbid mask is their bitwise complement. The refusal message names
 * the status.
 */
package kd.bos.olapServer.security

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.replication.ReplicationStatus
import kd.bos.olapServer.tools.Res

class StatusAccessStrategy : IAccessStrategy {

    constructor(status: ReplicationStatus) {
        this.status = status
        // privileges allowed in each status; the forbidden set is their complement
        forbidPrivilege = when (status) {

            // Everything is allowed, so the forbid mask is 0, which AccessStrategyCollection.add
            // ignores.
            ReplicationStatus.None -> PrivilegeType.All.code

            // Everything except TotalRecovery is allowed, so the forbid mask is just 16.
            ReplicationStatus.Master -> (PrivilegeType.All.code) xor PrivilegeType.TotalRecovery.code

            ReplicationStatus.Slave ->
                (PrivilegeType.Read.code
                        or PrivilegeType.TotalBackup.code
                        or PrivilegeType.SingleCubeRecovery.code
                        or PrivilegeType.SingleCubeBackup.code)

            // Nothing is allowed, so the forbid mask becomes -1 and blocks every action.
            ReplicationStatus.Transfering -> PrivilegeType.None.code
            // Example: allowed is 1|32 = 33, so ActionCubeBackup (33) passes but ActionTotalBackup
            // (9) fails on bit 8.
            ReplicationStatus.Backup -> PrivilegeType.Read.code or PrivilegeType.SingleCubeBackup.code
            ReplicationStatus.Recover -> PrivilegeType.None.code
            ReplicationStatus.Unavailable -> PrivilegeType.None.code
            else -> {
                throw NotSupportedException()
            }

        }.inv()
    }

    private val status: ReplicationStatus


    override val forbidPrivilege: Int

    override val message: String
        get() {
            return Res.format(Res.statusAccessStrategyException_1, status.name)
        }
}
