/*
 * Single-bit privilege flags combined by OR; None sets no bit and All sets every bit.
 */
package kd.bos.olapServer.security

enum class PrivilegeType(val code: Int) {
    None(0),
    Read(1),
    Write(2),
    MetadataWrite(4),
    TotalBackup(8),
    TotalRecovery(16),
    SingleCubeBackup(32),
    SingleCubeRecovery(64),
    Compute(128),
    All(-1)
}
