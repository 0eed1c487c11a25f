/*
 * Contract that lets long-running work check whether it may keep going.
 */
package kd.bos.olapServer.common

interface IContinueToken {
    /**
     * 是否可以继续。
     */
    fun canContinue(): Boolean
}
