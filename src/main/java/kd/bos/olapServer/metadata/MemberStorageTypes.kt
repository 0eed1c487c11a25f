/*
 * Lists how a member's value is kept: stored, calculated on demand, or both. isStored and
 * isDynamicCalc are both true for DynamicCalcAndStored.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.tools.Res

enum class MemberStorageTypes(
    val code: String?
) {
    Stored(null),
    DynamicCalc("dynamicCalc"), DynamicCalcAndStored("dynamicCalcAndStored");


    val isStored: Boolean
        get() = this == Stored || this == DynamicCalcAndStored

    val isDynamicCalc: Boolean
        get() = this == DynamicCalc || this == DynamicCalcAndStored

    companion object {
        fun codeToStorageType(code: String?): MemberStorageTypes {
            // Null or empty maps to Stored; other codes match case-insensitively, so "DYNAMICCALC"
            // gives DynamicCalc, and anything else throws.
            return if (code.isNullOrEmpty()) {
                Stored
            } else if (DynamicCalc.code.equals(code, ignoreCase = true)) {
                DynamicCalc
            } else if (DynamicCalcAndStored.code.equals(code, ignoreCase = true)) {
                DynamicCalcAndStored
            } else {
                throw Res.getRuntimeException(Res.memberStorageTypesException_1, code)
            }
        }
    }
}
