/*
 * Holds a function's name and description, with a no-argument constructor for Jackson.
 */
package kd.bos.olapServer.function

import com.fasterxml.jackson.annotation.JsonCreator

class FunctionDefine(
    var name: String,
    var description: String) {

    @JsonCreator
    @Suppress("JpaAttributeMemberSignatureInspection")
    constructor() : this("", "")
}
