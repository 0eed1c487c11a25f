/*
 * Defines the operators of multidimensional aggregation, each tied to one character code that
 * toString returns. They can be grouped as no-consolidation, the ERROR kind, or kinds usable in
 * dynamic calculation. xor combines two signs like multiplying ±1, and only for PLUS and SUBTRACT.
 */
package kd.bos.olapServer.computingEngine.multiDimensionAgg

import kd.bos.olapServer.tools.Res

/**
 * 多维汇总中使用的运算符
 */
enum class AggOperators(private val code: Char) {
    PLUS('+'),

    /**
     * 减
     */
    SUBTRACT('-'),

    MULTIPLY('*'),

    DIVIDE('/'),

    /**
     * 不合并（当前维度不合并）
     */
    NoConsolidationInCurrentDimension('~'),

    /**
     * 不合并（全部不合并）
     */
    NoConsolidationInAnyDimension('^'),

    /**
     * 错误
     */
    ERROR('E');

    /**
     * 获得运算符的编码
     *
     * @return 运算符编码
     */
    fun getCode(): Char {
        return this.code
    }

    /**
     * 判断运算符是否为：不合并 或者 错误
     */
    fun isNoConsolidation(): Boolean {
        // ERROR counts as no-consolidation here.
        return this == NoConsolidationInAnyDimension || this == NoConsolidationInCurrentDimension || this == ERROR
    }

    override fun toString(): String {
        return this.code.toString()
    }

    /**
     * 合并两个运算符，只支持加、减
     *
     * @param operator 另一个运算符
     * @return 合并后的运算符
     */
    fun xor(operator: AggOperators): AggOperators {

        // Signs combine like ±1 products: PLUS with SUBTRACT gives SUBTRACT, and SUBTRACT with
        // SUBTRACT gives PLUS.
        if (this == PLUS) {
            if (operator == PLUS) {
                return PLUS
            } else if (operator == SUBTRACT) {
                return SUBTRACT
            }
        } else if (this == SUBTRACT) {
            if (operator == PLUS) {
                return SUBTRACT
            } else if (operator == SUBTRACT) {
                return PLUS
            }
        }
        // Reached whenever either side is MULTIPLY, DIVIDE, a no-consolidation operator or ERROR.
        throw Res.getNotSupportedException(
            Res.aggOperatorsException_1,
            this,
            operator
        )

    }

    fun isDynamicCalcSupportedType(): Boolean {
        // NoConsolidationInCurrentDimension is allowed, but NoConsolidationInAnyDimension and
        // ERROR are not.
        return this == PLUS || this == SUBTRACT || this == NoConsolidationInCurrentDimension
    }
}
