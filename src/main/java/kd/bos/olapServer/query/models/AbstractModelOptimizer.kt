/*
 * Simplifies a filter tree in place by repeatedly applying rewrite steps that a subclass supplies
 * through getStepCount and getStep. optimize walks the tree from the leaves up. At each node, the
 * first step whose result is not NotChanged replaces the node in its parent. The replacement is
 * then walked again, so rewriting continues until no step changes anything. Steps signal deletion
 * with the NullResult instance, or give a new child or an array of children to take the node's
 * place. Scratch lists for child snapshots come from a ListPool: an instance borrows the shared
 * one when it is free, otherwise it creates a private one, and optimize hands the shared pool
 * back.
 */
package kd.bos.olapServer.query.models

import java.util.LinkedList
import java.util.concurrent.atomic.AtomicReference

import kd.bos.olapServer.common.NotSupportedException

/**
 * The steps edit the nodes under filter directly through remove, add, retainAll and addAll, so the
 * tree handed in is changed by optimize.
 */
abstract class AbstractModelOptimizer(val filter: Filter?) {

    /**
     * Scratch FilterLists are taken through the list getter and given back with release, which
     * refills the most recently lent slot.
     */
    private val _listPool: ListPool

    init {
        // getAndSet(null) takes the shared nine-list pool and empties the slot, so a second
        // optimizer created meanwhile finds null and builds a private pool of four lists instead.
        val listPool = staticListPool.getAndSet(null)
        _listPool = listPool ?: ListPool(4)
    }

    fun optimize(): Filter? {
        val result = walk(filter)
        // Only the shared pool has capacity 9, so only it goes back into the slot; compareAndSet
        // leaves the slot alone if a pool is already there, and a private pool is just dropped.
        if (_listPool.capacity == 9) {
            staticListPool.compareAndSet(null, _listPool)
        }
        return result
    }

    /**
     * Returns what now stands where current stood: current itself if no step changed it, null if
     * it was deleted, or the walked result of its replacement. When there are several
     * replacements, the result kept is the one for the last of them.
     */
    private fun walk(current: Filter?): Filter? {
        if (current == null) return null
        var returnFilter: Filter? = null
        if (current.hasChildren) {
            val container = current as? ContainerFilter ?: throw NotSupportedException()
            // Children are copied first because walking a child can remove or append siblings in
            // this container, which would disturb a live iterator.
            val children = getChildrenArray(container)
            for (i in children.size - 1 downTo 0) {
                val child = children[i]
                // The return value is ignored because a child's rewrite is already written into
                // this container through replaceChildren.
                walk(child)
            }
            _listPool.release(children)
        }
        // The parent is read before the steps run, because a step that deletes or replaces current
        // needs it to edit the parent's children. At the root it is null, and only the return
        // value carries the change.
        val parent = current.parent
        val container = parent as? ContainerFilter
        val stepCount = getStepCount()
        // Steps are tried in getStep order and only the first one that changes the node is
        // applied; its replacements are then walked from scratch, which tries every step on them
        // again.
        for (stepIndex in 0 until stepCount) {
            val replaceFun = getStep(stepIndex)
            val result = replaceFun(current)
            // NotChanged and NullResult both hold a null child, and ReplaceResult has no equals,
            // so != compares identity here. NullResult passes and deletes current. A step
            // returning current itself counts as no change.
            if (result != NotChanged && result.newChild != current) {
                val newChildren = replaceChildren(result, container, current)
                for (i in newChildren.size - 1 downTo 0) {
                    val child = walk(newChildren[i])
                    // Walking from the end, the first non-null result kept comes from the last
                    // replacement. For NullResult the list is empty and null is returned.
                    if (child != null && returnFilter == null) {
                        returnFilter = child
                    }
                }
                _listPool.release(newChildren)
                return returnFilter
            }
        }
        return current
    }

    /**
     * Number of steps walk tries at each node; getStep is called with every index from 0 up to it.
     */
    protected abstract fun getStepCount(): Int

    /**
     * Returns the rewrite for an index. Lower indexes take priority because walk stops at the
     * first step that changes a node.
     */
    protected abstract fun getStep(stepIndex: Int): (Filter) -> ReplaceResult

    /**
     * Detaches child from container and appends the replacements at its end, also listing them for
     * walk to revisit. With no container, as at the root, only the list is filled. The caller
     * releases the list.
     */
    private fun replaceChildren(result: ReplaceResult, container: ContainerFilter?, child: Filter): FilterList {
        val newChildren = _listPool.list
        val newChild = result.newChild
        container?.remove(child)
        if (newChild != null) {
            container?.add(newChild)
            newChildren.add(newChild)
        }
        val children = result.newChildren
        if (children != null) {
            children.forEach {
                container?.add(it)
                newChildren.add(it)
            }
        }
        return newChildren
    }

    private fun getChildrenArray(current: ContainerFilter): FilterList {
        // The snapshot keeps iterator order and stays valid while the container changes; the
        // caller must release it.
        val children = _listPool.list
        val childIterator = current.children
        while (childIterator.hasNext()) {
            val child = childIterator.next()
            children.add(child)
        }
        return children
    }

    //去除无子节点的Container、有效子节点数为1的Container
    fun removeEmptyContainerStep(current: Filter): ReplaceResult {
        // An empty container is deleted. A container with one child is replaced by that child,
        // which is detached first so walk can add it to the grandparent; for example And(x)
        // becomes x.
        val container = current as? ContainerFilter
        if (container != null) {
            if (!container.hasChildren) return NullResult
            if (container.size == 1) {
                // The pooled snapshot is used only to read the single child and is released at
                // once.
                val children = getChildrenArray(container)
                val first = children[0]
                _listPool.release(children)
                container.remove(first)
                return ReplaceResult(first)
            }
        }
        return NotChanged
    }

    //合并同维度子节点
    fun mergeSameDimensionStep(current: Filter): ReplaceResult {
        // The scan of siblings stops at current itself, so the first filter of each dimension
        // survives and absorbs the later ones. Under And the earlier filter keeps the
        // intersection: {a,b,c} and {b,c,x} give {b,c}. Under Or it keeps the union {a,b,c,x}.
        // Then current is deleted, and any other parent type throws.
        val parent = current.parent
        if (current is DimensionFilter && parent != null) {
            val children = parent.children
            while (children.hasNext()) {
                val child = children.next()
                if (child === current) {
                    return NotChanged
                }

                if (child is DimensionFilter && child.dimension == current.dimension) {
                    if (parent is AndFilter) {
                        child.members.retainAll(current.members)
                    } else if (parent is OrFilter) {
                        child.members.addAll(current.members)
                    } else throw NotSupportedException()
                    return NullResult
                }
            }
        }
        return NotChanged
    }

    //父节点为AndFilter的DimensionFilter如果过滤条件为空，则把整个父节点替换成该DimensionFilter
    protected fun nullAndDimensionStep(current: Filter): ReplaceResult {
        // The first empty DimensionFilter found is detached and replaces the whole And, so the
        // And's other children are dropped with it.
        if (current is AndFilter) {
            val children = current.children
            while(children.hasNext()){
                val elem = children.next()
                if (elem is DimensionFilter && elem.members.isEmpty()) {
                    current.remove(elem)
                    return ReplaceResult(elem)
                }

            }
        }
        return NotChanged
    }

    //父节点为OrFilter的DimensionFilter如果过滤条件为空，则去除该节点
    protected fun nullOrDimensionStep(current: Filter): ReplaceResult {
        val parent = current.parent
        val orParent = parent as? OrFilter
        // Deletion requires the Or to hold more than this child, so this step never empties the
        // Or; a lone empty filter is left in place.
        if (current is DimensionFilter && orParent != null) {
            if(current.members.isEmpty()){
                return if (current.parent != null && orParent.size != 1) NullResult else NotChanged
            }
        }
        return NotChanged
    }

    //dimension全选
    protected fun dealAllStep(current: Filter): ReplaceResult {
        // A filter that selects every member of its dimension restricts nothing, so it is deleted at
        // the root or from an And with other children; under an Or, or as an And's last child, it stays.
        if (current is DimensionFilter && current.parent.let { it == null || it is AndFilter && it.size > 1 } && current.members.size == current.dimension.members.count ) {
            return NullResult
        }
        return NotChanged
    }

    //剪枝TreeStep
    protected fun scissorsTreeStep(current: Filter): ReplaceResult {
        // Nested containers of the same kind are flattened. current's children are detached and
        // returned as newChildren, so walk removes current and appends them to the parent: And(x,
        // And(y, z)) becomes And(x, y, z).
        if (current is ContainerFilter && ((current is AndFilter && current.parent is AndFilter) ||
                        (current is OrFilter && current.parent is OrFilter))) {
            val newChildren = _listPool.list
            val children = current.children
            while(children.hasNext()){
                val child = children.next()
                newChildren.add(child)
            }
            newChildren.forEach {
                current.remove(it)
            }
            // The array is built before release because a released list is cleared and can be
            // handed out again.
            val array = newChildren.toTypedArray()
            _listPool.release(newChildren)
            return ReplaceResult(null, array)
        }
        return NotChanged
    }


    /**
     *合并And和Or,消除多余Or维
     */
    protected fun andOrStep(current: Filter): ReplaceResult {
        if (current is ContainerFilter && current is AndFilter) {
            var isChange = false
            // Keys are dimension names; if two children share a name, the later one overwrites the
            // earlier.
            val dimMap: HashMap<Any, Filter> = HashMap()
            val orFilterList: FilterList = _listPool.list
            val children = current.children
            while(children.hasNext()){
                val child = children.next()
                if (child is DimensionFilter) {
                    dimMap[child.dimension.name] = child
                }
                if (child is ContainerFilter && child is OrFilter) {
                    orFilterList.add(child)
                }
            }
            // Each Or child is narrowed by the And-level filters: its DimensionFilter children are
            // intersected with the same-named sibling. If every one then matches that sibling's
            // size, the Or is removed. Any other kind of child, or a dimension with no sibling,
            // keeps it. For example, And(d{a,b}, Or(d{a,b,c})) narrows the inner filter to {a,b}
            // and removes the Or.
            for (orFilter in orFilterList) {
                var cutOrFilter = true
                val grandsonIterator = orFilter.children
                while(grandsonIterator.hasNext()){
                    val grandson = grandsonIterator.next()
                    if (grandson is DimensionFilter) {
                        val beforeSize = grandson.members.size
                        val hasDim = dimMap[grandson.dimension.name]
                        if (hasDim != null) {
                            grandson.members.retainAll((hasDim as DimensionFilter).members)
                            if (grandson.members.size != beforeSize) {
                                isChange = true
                            }
                            if (grandson.members.size != hasDim.members.size) {
                                cutOrFilter = false
                            }
                        } else {
                            cutOrFilter = false
                        }
                    } else {
                        cutOrFilter = false
                    }
                }
                if (cutOrFilter) {
                    current.remove(orFilter)
                }
            }
            _listPool.release(orFilterList)
            // When members were narrowed, all children move into a fresh AndFilter returned as the
            // replacement, which makes walk revisit them. Removing an Or without any narrowing
            // stays in place and is reported as NotChanged.
            if (isChange) {
                val result = AndFilter()
                val selected = _listPool.list
                val iter = current.children
                while (iter.hasNext()) {
                    val element = iter.next()
                    selected.add(element)
                }
                for (element in selected) {
                    current.remove(element)
                }
                for (element in selected) {
                    result.add(element)
                }
                _listPool.release(selected)
                return ReplaceResult(result)
            }
        }
        return NotChanged
    }

    // DimensionFilter & DimensionFilter/AndFilter pair.first:相同 second:不同
    private fun compareFilter(filterA: DimensionFilter, filterB: Filter): Pair<Filter?, Filter?> {
            // Only the first element is ever set, to the covering filter. With two
            // DimensionFilters it is whichever one's members contain the other's, e.g. d{a,b,c}
            // with d{a,b} gives d{a,b,c}. With an And, it is filterA when it contains the members
            // of the And's first child with the same dimension name. Otherwise both elements are
            // null.
            return when (filterB) {
                is DimensionFilter -> {
                    if (filterA.members.size >= filterB.members.size) {
                        if (filterA.members.containsAll(filterB.members)) {
                            Pair(filterA, null)
                        } else Pair(null, null)
                    } else {
                        if (filterB.members.containsAll(filterA.members)) {
                            Pair(filterB, null)
                        } else Pair(null, null)
                    }
                }
                is AndFilter -> {
                    val children = filterB.children
                    while(children.hasNext()){
                       val child = children.next()
                        if (child is DimensionFilter &&
                                filterA.dimension.name == child.dimension.name) {
                            if (filterA.members.containsAll(child.members)) {
                                return Pair(filterA, null)
                            } else {
                                return Pair(null, null)
                            }
                        }
                    }
                    Pair(null, null)
                }
                else -> Pair(null, null)
            }
    }

    private fun compareFilter(filterA: Filter, filterB: Filter): Pair<Filter?, Filter?> {
        if (!((filterA is DimensionFilter || filterA is AndFilter) &&
                        (filterB is DimensionFilter || filterB is AndFilter))) {
            throw IllegalArgumentException("$filterA" + "和" + filterB + "必须是DimensionFilter或者AndFilter")
        }
        return when {
            // A DimensionFilter is put first so the mixed case reaches the DimensionFilter
            // overload; the casts pick the ContainerFilter overload for two Ands.
            filterA is DimensionFilter -> compareFilter(filterA, filterB)
            filterB is DimensionFilter -> compareFilter(filterB, filterA)
            filterA is AndFilter && filterB is AndFilter -> compareFilter(filterA as ContainerFilter, filterB as ContainerFilter)
            else -> Pair(null, null)
        }

    }

    // AndFilter & AndFilter pair.first:相同 second:不同
    private fun compareFilter(filterA: ContainerFilter, filterB: ContainerFilter): Pair<Filter?, Filter?> {
        // Splits two Ands into a shared part and the rest. A's DimensionFilters are keyed by
        // dimension, and a child of B with an equal member set in A counts as shared. A
        // non-dimension child of B returns before anything is changed.
        val dimMap = HashMap<Any, Filter>()
        var temp: DimensionFilter? = null
        var children = filterA.children
        while(children.hasNext()){
            val child = children.next()
            if (child is DimensionFilter) {
                dimMap[child.dimension] = child
            }
        }
        children= filterB.children
        val removeChild = _listPool.list
        val sameDimName = HashSet<Any>()
        while(children.hasNext()){
            val child = children.next()
            if (child is DimensionFilter) {
                temp = dimMap[child.dimension] as DimensionFilter?
            } else {
                return Pair(null, null)
            }
            if (temp != null) {
                if (temp.members.containsAll(child.members) &&
                        child.members.containsAll(temp.members)) {
                    removeChild.add(child)
                    sameDimName.add(child.dimension)
                } else {
                    // A dimension whose members differ is dropped from the map, so a later child
                    // of B with that dimension cannot match.
                    dimMap.remove(child.dimension)
                }
            } else {
                dimMap.remove(child.dimension)
            }
        }
        for (elem in removeChild) {
            filterB.remove(elem)
        }
        _listPool.release(removeChild)
        if (sameDimName.isNotEmpty()) {
            val sameList = _listPool.list
            children = filterA.children
            while (children.hasNext()){
                val elem = children.next()
                if (elem is DimensionFilter && sameDimName.contains(elem.dimension)) {
                    sameList.add(elem)
                }
            }
            val sameNode = AndFilter()
            for (elem in sameList) {
                // The shared filters are detached from A and regrouped into sameNode; B's matching
                // filters were already removed above.
                val element = elem.parent as ContainerFilter
                element.remove(elem)
                sameNode.add(elem)
            }
            _listPool.release(sameList)
            var diffNode: OrFilter = OrFilter()
            // Both Ands are detached from their parents, since the caller places the returned
            // nodes itself.
            if (filterA.parent != null) {
                val element = filterA.parent as ContainerFilter
                element.remove(filterA)
            }
            if (filterB.parent != null) {
                val element = filterB.parent as ContainerFilter
                element.remove(filterB)
            }
            // If either side has nothing left, it was wholly inside the shared part, so that part
            // alone is the result: and(a1,a2) with and(a1,a2,b1) gives and(a1,a2).
            if (filterA.size == 0 || filterB.size == 0) {
                return Pair(sameNode, null)
            }
            // The remainders are joined in an Or. A's single remaining child is unwrapped, and if
            // it is itself an Or it is extended instead of nested: and(a1, Or(x, y)) with and(a1,
            // z) yields Or(x, y, z).
            if (filterA.size == 1) {
                val child: Filter = filterA.children.next()
                filterA.remove(child)
                if (child is OrFilter) {
                    diffNode = child
                } else {
                    diffNode.add(child)
                }
            } else {
                diffNode.add(filterA)
            }
            // B's single remaining DimensionFilter is merged by union into a filter of the same
            // dimension already in the Or, and is added only if no such filter took its members.
            if (filterB.size == 1) {
                val child = filterB.children.next()
                filterB.remove(child)
                if (child is DimensionFilter) {
                    val itemChildren = diffNode.children
                    while(itemChildren.hasNext()){
                        val elem = itemChildren.next()
                        if (elem is DimensionFilter && child.dimension == elem.dimension) {
                            elem.members.addAll(child.members)
                            child.members.clear()
                            break
                        }
                    }
                    if(child.members.isNotEmpty()){
                        diffNode.add(child)
                    }

                } else {
                    diffNode.add(child)
                }
            } else {
                diffNode.add(filterB)
            }
            return Pair(sameNode, diffNode)
        } else {
            return Pair(null, null)
        }
    }

    /**
     * or(and(a1, a2), and(a1, a2, b1, b2)) -> and(a1,a2,Or(b1,b2))
     */
    protected fun orDistributionStep(current: Filter): ReplaceResult {
        // Applies only to an Or whose children are all DimensionFilters or Ands of
        // DimensionFilters, with at least one And; anything else is left unchanged. The children
        // are folded left to right through compareFilter, which either keeps the covering filter
        // or builds And(shared, Or(rest)).
        if (current is OrFilter && current.size >= 2) {
            val children: LinkedList<Filter?> = LinkedList<Filter?>()
            var noAndFlg = true
            val iterator = current.children
            while(iterator.hasNext()){
                val child = iterator.next()
                if (child is AndFilter || child is DimensionFilter) {
                    if (child is AndFilter) {
                        noAndFlg = false
                        val childIter = child.children
                        while(childIter.hasNext()){
                            val son = childIter.next()
                            if (son is DimensionFilter) {

                            } else {
                                return NotChanged
                            }
                        }
                    }
                    children.add(child)
                } else {
                    return NotChanged
                }
            }
            if (noAndFlg) {
                return NotChanged
            }
            // compareFilter detaches Ands from current as it splits them, so when a comparison
            // fails a detached leftNode is put back before giving up.
            var leftNode: Filter? = children.pop()
            var otherNode: Filter? = OrFilter()
            for (child in children) {
                if (leftNode == null) {
                    return NotChanged
                }
                val (compareResult, addElem) = compareFilter(leftNode, child!!)
                if (compareResult == null) {
                    if (leftNode.parent == null) current.add(leftNode)
                    return NotChanged
                } else if(addElem==null) {
                    leftNode= compareResult
                }else {
                    // After a split, the shared And becomes the left side and the differing Or, or
                    // its only child, is added to it, so the next child is compared against
                    // And(shared, diff).
                    otherNode = addElem
                    val temp: ContainerFilter = compareResult as ContainerFilter
                    if ((addElem as ContainerFilter).size == 1) {
                        val elem = addElem.children.next()
                        addElem.remove(elem)
                        temp.add(elem)
                    } else {
                        temp.add(addElem)
                    }
                    leftNode= temp
                }
            }
            if (leftNode==null) {
                return NotChanged
            } else if ((otherNode as ContainerFilter).size == 0 && leftNode is ContainerFilter) {
                val removeChild = _listPool.list
                val children= leftNode.children
                while(children.hasNext()){
                    val child = children.next()
                    if (child is DimensionFilter &&
                            child.members.size == child.dimension.members.count){
                        removeChild.add(child)
                    }
                }
                for (elem in removeChild) {
                    leftNode.remove(elem)
                }
                if (leftNode.size == 0) {
                    return NullResult
                }
            }
            return ReplaceResult(leftNode)
        }
        return NotChanged
    }

    //去除Filter树中永远为true/false的子树
    fun removeFullEmptyFilterStep(current: Filter): ReplaceResult {
        // An Or holding a FullFilter is replaced by that FullFilter, and an And holding an
        // EmptyFilter by that EmptyFilter. The chosen node is detached first so walk can move it
        // to the grandparent.
        if (current is OrFilter) {
            val iterator = current.children
            val fullNode = iterator.firstOrNull { it is FullFilter }
            if (fullNode != null) {
                current.remove(fullNode)
                return ReplaceResult(fullNode)
            }
        }
        if (current is AndFilter) {
            val children = current.children
            val emptyNode = children.firstOrNull { it is EmptyFilter }
            if (emptyNode != null) {
                current.remove(emptyNode)
                return ReplaceResult(emptyNode)
            }
        }
        return NotChanged
    }

    //去除And(Full)和Or(Empty)
    fun removeFullEmptyFilter2Step(current: Filter): ReplaceResult {
        // A FullFilter in an And, or an EmptyFilter in an Or, is deleted only when it has
        // siblings, so this step never empties its container.
        val parent = current.parent
        if (current is FullFilter && parent is AndFilter) {
            return if (parent.size == 1) NotChanged else NullResult
        }
        if (current is EmptyFilter && parent is OrFilter) {
            return if (parent.size == 1) NotChanged else NullResult
        }
        return NotChanged
    }

    /**
     * Consumes the iterator up to and including the first match, and returns null once it is
     * exhausted.
     */
    private fun <T> Iterator<T>.firstOrNull(existFun: (T)->Boolean): T?{
        while (this.hasNext()){
           val item = this.next()
           if(existFun(item)) return item
        }
        return null
    }

    /**
     * newChild takes current's place in the parent and newChildren are appended after it. Both
     * null means deletion, unless the instance is NotChanged.
     */
    class ReplaceResult(val newChild: Filter?, val newChildren: Array<Filter>? = null)

    companion object {
        /**
         * These two are identical in content and walk tells them apart only by reference, so steps
         * must return these exact instances.
         */
        private val NotChanged = ReplaceResult(null)
        private val NullResult = ReplaceResult(null)
        /**
         * The shared pool of nine lists; an optimizer takes it by swapping in null and offers it
         * back at the end of optimize.
         */
        private val staticListPool = AtomicReference<ListPool?>(ListPool(9))
    }

    private class FilterList : Iterable<Filter> {

        /**
         * Storage starts empty, grows to 2 and then doubles (2, 4, 8, ...). clear only resets
         * _count, so later add calls overwrite the old slots.
         */
        private var _array = arrayOfNulls<Filter>(0)
        private var _count: Int = 0

        fun add(item: Filter) {
            if (_count == _array.size) {
                _array = _array.copyOf(if (_count == 0) 2 else _count * 2)
            }
            _array[_count] = item
            _count++
        }

        @Suppress("UNCHECKED_CAST")
        operator fun get(index: Int): Filter {
            // Only indexes below _count are valid; slots past it may still hold filters from
            // before a clear.
            require(index in 0 until _count)
            return _array[index] as Filter
        }

        fun clear() {
            _count = 0
        }

        val size get() = _count

        override fun iterator() = Itr()

        @Suppress("UNCHECKED_CAST")
        inner class Itr : Iterator<Filter> {
            internal var cursor = 0
            override fun hasNext(): Boolean {
                // _count is read on each call, so items added during iteration are also visited.
                return cursor != _count
            }

            override fun next(): Filter {
                val i = cursor
                if (i >= this@FilterList._count) throw NoSuchElementException()
                cursor = i + 1
                return _array[i] as Filter
            }
        }

        @Suppress("UNCHECKED_CAST")
        fun toTypedArray(): Array<Filter> {
            // Copies exactly _count items into a new array, which later reuse of this list does
            // not affect.
            return Array(_count) { _array[it] as Filter }
        }
    }

    private class ListPool(initialCapacity: Int) {

        /**
         * All lists are created up front. _count is how many are lent, so arrays below _count are
         * out and the rest are free.
         */
        private val arrays = Array(initialCapacity) { FilterList() }
        private var _count = 0

        val list: FilterList
            get() = if (_count == arrays.size) {
                FilterList()
            } else arrays[_count++]

        /**
         * The cleared list fills the slot of the most recently lent one, whichever list is passed.
         * With none lent, it is dropped.
         */
        fun release(list: FilterList) {
            if (_count > 0) {
                list.clear()
                arrays[--_count] = list
            }
        }

        /**
         * optimize recognizes the shared pool by this size being 9.
         */
        val capacity: Int get() = arrays.size
    }
}
