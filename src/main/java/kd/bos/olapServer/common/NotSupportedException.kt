/*
 * Unchecked exception signalling that an operation is not supported.
 */
package kd.bos.olapServer.common

class NotSupportedException : RuntimeException {
    constructor() : super()

    constructor(s: String) : super(s)

    companion object {
        private const val serialVersionUID = 234199996006267687L
    }
}
