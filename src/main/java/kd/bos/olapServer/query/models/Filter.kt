/*
 * Builds trees of dimension-key filters in which each node has at most one parent and reports its
 * children through hasChildren and children. Freezing marks a node and every node below it, and
 * checkIsFrozen lets subclasses refuse changes after that. and and or build an AndFilter or
 * OrFilter, moving the children of any operand already of that type into the result, so nested
 * containers of one kind are flattened.
 */
package kd.bos.olapServer.query.models

import kd.bos.olapServer.computingEngine.IDimensionKeysFilter

@Suppress("LeakingThis")
abstract class Filter(private var _isFrozen: Boolean) : IDimensionKeysFilter {

    constructor() : this(false)

    private var _parent: Filter? = null
    val parent: Filter?
        get() = _parent

    /**
     * The child must have no parent yet and this must already report children, so a container adds
     * the child before linking it.
     */
    protected fun assignParent(child: Filter) {
        if (child._parent != null) {
            throw IllegalArgumentException("$child has a parent.")
        }

        if (!hasChildren) {
            throw IllegalArgumentException("$this must add me before.")
        }

        child._parent = this
    }

    protected fun removeParent(child: Filter) {
        assert(child.parent == this) {
            "$child not in my children."
        }

        child._parent = null
    }

    abstract val hasChildren: Boolean
    abstract val children: Iterator<Filter>

    /**
     * The flag check stops a repeated call from walking an already frozen subtree again.
     */
    open fun freeze() {
        if (!_isFrozen) {
            _isFrozen = true

            if (hasChildren) {
                for (child in children) {
                    child.freeze()
                }
            }
        }
    }

    val isFrozen: Boolean
        get() = _isFrozen

    protected fun checkIsFrozen() {
        if (isFrozen) {
            throw IllegalArgumentException("$this is isFrozen.")
        }
    }

    fun and(filter: Filter): Filter {
        return join(filter, AndFilter())
    }

    fun or(filter: Filter): Filter {
        return join(filter, OrFilter())
    }

    /**
     * Example: x.and(y), where x is an AndFilter holding a and b and y is a leaf, gives a new
     * AndFilter of a, b and y and leaves x empty. If only one filter is collected, that filter is
     * returned alone.
     */
    private inline fun <reified T : ContainerFilter> join(filter: Filter, result: T): Filter {
        val left = childrenToList<T>(this)
        val right = childrenToList<T>(filter)

        if (left.size + right.size == 1) {
            return if (left.size == 1) left[0] else right[0]
        }

        for (item in left) {
            result.add(item)
        }

        for (item in right) {
            result.add(item)
        }

        return result
    }

    // A container of type T is emptied and its children returned; any other filter is returned alone.
    private inline fun <reified T : ContainerFilter> childrenToList(filter: Filter): List<Filter> {
        val container = (filter as? T) ?: return listOf(filter)

        val items = ArrayList<Filter>()
        if (container.hasChildren) {
            for (item in container.children) {
                items.add(item)
            }

            container.clear()
        }

        return items
    }
}
