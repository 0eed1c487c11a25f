/*
 * Maps each server action to the OR of every privilege bit it needs;
 * AccessStrategyCollection.verify passes an action only if all of those bits are allowed, e.g.
 * ActionCompute needs 1|2|128 = 131.
 */
package kd.bos.olapServer.security

enum class OlapActions(val code: Int) {
    ActionQuery(PrivilegeType.Read.code),
    ActionMetadataUpdate(PrivilegeType.MetadataWrite.code),
    ActionTotalBackup(PrivilegeType.Read.code or PrivilegeType.TotalBackup.code),
    ActionTotalRecovery(PrivilegeType.Write.code or PrivilegeType.TotalRecovery.code),
    ActionCubeBackup(PrivilegeType.Read.code or PrivilegeType.SingleCubeBackup.code),
    ActionCubeRecovery(PrivilegeType.SingleCubeRecovery.code),
    ActionCompute(PrivilegeType.Read.code or PrivilegeType.Write.code or PrivilegeType.Compute.code),
    ActionWrite(PrivilegeType.Read.code or PrivilegeType.Write.code)
}
