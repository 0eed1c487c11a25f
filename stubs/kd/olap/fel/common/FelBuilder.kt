// Stands in for kd.olap.fel.common.FelBuilder: builds a public Fel 0.8 engine whose arithmetic
// and equality operators compute measure values through OperateUtils.
package kd.olap.fel.common

import com.greenpineyu.fel.FelEngineImpl
import com.greenpineyu.fel.function.Function
import kd.bos.olapServer.common.undefined
import kd.olap.fel.FelEngine
import kd.olap.fel.context.FelContext
import kd.olap.fel.parser.FelNode

object FelBuilder {
    @JvmStatic
    fun getFelEngine(): FelEngine {
        val engine = FelEngineImpl()
        val funMgr = engine.funMgr
        // Fel's own operators go through double or truncate Decimal6f and reject null, so +, -, *
        // and / are replaced for numeric and missing operands.
        engine.addFun(MeasureOperator(funMgr.getFun("+"), OperateUtils::plus, OperateUtils::add))
        engine.addFun(MeasureOperator(funMgr.getFun("-"), OperateUtils::negate, OperateUtils::sub))
        engine.addFun(MeasureOperator(funMgr.getFun("*"), null, OperateUtils::mul))
        engine.addFun(MeasureOperator(funMgr.getFun("/"), null, OperateUtils::div))
        // an empty cell compares equal to zero, so a guard such as `v(a)==0?0:v(b)/v(a)` holds for it
        engine.addFun(MeasureOperator(funMgr.getFun("=="), null, ::measureEquals))
        engine.addFun(MeasureOperator(funMgr.getFun("!="), null) { left, right -> !measureEquals(left, right) })
        return engine
    }

    private fun measureEquals(left: Any?, right: Any?): Boolean =
        if (left == null || right == null || left === undefined || right === undefined) OperateUtils.isDefaultValue(left) && OperateUtils.isDefaultValue(right)
        else OperateUtils.valueEquals(left, right)

    /**
     * Operands that are all numbers, null or undefined are computed by OperateUtils; any other
     * operands (strings, dates) are left to Fel's own operator.
     */
    private class MeasureOperator(
        private val felOperator: Function,
        private val unary: ((Any?) -> Any?)?,
        private val binary: (Any?, Any?) -> Any?
    ) : Function by felOperator {
        override fun call(node: FelNode, context: FelContext): Any? {
            val args = com.greenpineyu.fel.function.CommonFunction.evalArgs(node, context)
            if (args.all { it == null || it is Number || it === undefined }) {
                if (args.size == 2) return binary(args[0], args[1])
                if (args.size == 1 && unary != null) return unary.invoke(args[0])
            }
            return felOperator.call(node, context)
        }
    }
}
