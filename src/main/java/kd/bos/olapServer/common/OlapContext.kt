/*
 * Keeps a per-thread stack of context objects so that code deep in a call chain can look up an
 * ambient value by its type. push links a new node to the thread's current node and pop restores
 * that node's parent, so pushes and pops must nest, and withContext pairs them around a block.
 * tryGetContext searches from the newest node outward, so an inner value hides an outer one of the
 * same type. newContext installs an existing chain, such as one read with getCurrentContext on
 * another thread, for the length of one action.
 */
package kd.bos.olapServer.common

/**
 * Each node is immutable, and stackSize is its depth, with 0 for the bottom node.
 */
class OlapContext private constructor(parent: OlapContext?, contextValue: Any, stackSize: Int) {
    private val parent: OlapContext?
    private val stackSize: Int
    private val contextValue: Any

    init {
        this.parent = parent
        this.contextValue = contextValue
        this.stackSize = stackSize
    }

    private fun <T> tryGetContext(contextType: Class<T>): T? {
        var current: OlapContext? = this
        while (current != null) {
            // isAssignableFrom also matches subclasses and implementations, so asking for an
            // interface returns the nearest value that implements it, and this check is what makes
            // the unchecked cast below hold.
            if (contextType.isAssignableFrom(current.contextValue.javaClass)) {
                return current.contextValue as T
            }
            current = current.parent
        }
        return null
    }

    override fun toString(): String {
        val sb = StringBuilder()
        var current: OlapContext? = this
        while (current != null) {
            sb.append("[").append(current.stackSize).append("]:").append(current.contextValue)
            sb.appendln()
            current = current.parent
        }
        return sb.toString()
    }

    companion object {
        private val current = ThreadLocal<OlapContext?>()
        internal fun getCurrentContext(): OlapContext? {
            return current.get()
        }

        fun <R> newContext(parent: OlapContext?, action: () -> R): R {
            try {
                // The previous value is not restored, so after the action the thread's context is
                // null whatever it was before.
                current.set(parent)
                return action()
            } finally {
                current.set(null)
            }
        }

        fun <R> newContext(parent: OlapContext?, action: () -> R, catchAction: (ex: Exception) -> R): R {
            try {
                current.set(parent)
                return action()
            } catch (ex: Exception) {
                return catchAction(ex)
            } finally {
                current.set(null)
            }
        }

        fun <R> newContext(parent: OlapContext?, action: () -> R, catchAction: (ex: Throwable) -> R, finallyAction: () -> Unit): R {
            try {
                current.set(parent)
                return action()
            } catch (ex: Throwable) {
                return catchAction(ex)
            } finally {
                // The nested try clears the thread's context even when finallyAction throws.
                try {
                    finallyAction()
                } finally {
                    current.set(null)
                }
            }
        }

        fun <T> tryGetContext(contextType: Class<T>): T? {
            val context = current.get()
            return context?.tryGetContext(contextType)
        }

        fun push(context: Any) {
            val c: OlapContext? = current.get()
            // Depth counts from 0, so the 258th nested push gets depth 257 and throws, which
            // allows at most 257 stacked contexts.
            val stackSize = if (c == null) 0 else c.stackSize + 1
            if (stackSize > 256) {
                throw RuntimeException("Context stack overflow error.($stackSize) \r\n$c")
            }
            val newC = OlapContext(c, context, stackSize)
            current.set(newC)
        }

        fun pop(context: Any) {
            val c = current.get()
            if (c != null) {
                // Identity is compared, not equals, so the value popped must be the very object
                // pushed last; with no current context pop does nothing.
                require(context === c.contextValue) { "内部异常，上下文处理不一致" }
                current.set(c.parent)
            }
        }

        inline fun withContext(context: Any, action: () -> Unit) {
            try {
                push(context)
                action()
            } finally {
                pop(context)
            }
        }

        inline fun <R> withContext(context: Any, action: () -> R, finallyAction: () -> Unit): R {
            try {
                push(context)
                return action()
            } finally {
                // finallyAction runs before pop, so it can still see this context through
                // tryGetContext.
                finallyAction()
                pop(context)
            }
        }
    }
}
