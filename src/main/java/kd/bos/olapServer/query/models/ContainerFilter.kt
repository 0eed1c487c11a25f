/*
 * Base for filters holding an ordered list of child filters joined by a subclass's keyword. Every
 * add, remove and clear checks the frozen state first, then links or unlinks the child's parent.
 */
package kd.bos.olapServer.query.models

abstract class ContainerFilter : Filter()
{
    private val _children = ArrayList<Filter>( 2)

    val size: Int
        get() = _children.size

    fun add(child: Filter)
    {
        checkIsFrozen()
        _children.add(child)
        assignParent(child)

    }

    fun remove(child: Filter)
    {
        checkIsFrozen();
        _children.remove(child)
        removeParent(child);
    }


    fun clear() {
        checkIsFrozen();
        for (child in _children)
            removeParent(child);
        _children.clear();
    }

    override val hasChildren: Boolean get() {return _children.isNotEmpty() }

    override val children: Iterator<Filter> get() {return  _children.iterator() }

    abstract val keyword: String

    override fun toString(): String {

        if (_children.isEmpty())
            return "$keyword()"
        else if (_children.size == 1)
            return "$keyword(${_children[0]})"
        else
            return _children.joinToString(separator = " $keyword ") { "($it)" }
    }



}
