/*
 * A rule that forbids privilege bits and explains the refusal.
 */
package kd.bos.olapServer.security

interface IAccessStrategy {
    val forbidPrivilege: Int
    val message: String
}
