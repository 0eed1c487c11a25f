// Stands in for kd.olap.fel.function.CommonFunction: a Fel function over the public Fel 0.8
// CommonFunction whose subclasses get the evaluated arguments together with the context.
package kd.olap.fel.function

import com.greenpineyu.fel.context.MapContext
import kd.olap.fel.context.FelContext
import kd.olap.fel.parser.FelNode

abstract class CommonFunction : com.greenpineyu.fel.function.CommonFunction() {
    abstract fun call(arguments: Array<out Any?>, context: FelContext): Any?

    override fun call(node: FelNode, context: FelContext): Any? = call(evalArgs(node, context), context)

    /**
     * Fel's context-free form (its compiled mode) has no context to give, so an empty one is passed.
     */
    override fun call(arguments: Array<Any?>): Any? = call(arguments, MapContext())
}
