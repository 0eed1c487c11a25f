/*
 * A list of named builder views over an XObjectList. Name lookups scan the list until
 * buildNameIndexes builds a NamedMap; after that they use only that map. Items must all be added
 * before the index is built.
 */
package kd.bos.olapServer.metadata.builds

import kd.bos.olapServer.metadata.NamedMap
import kd.bos.olapServer.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer.metadata.xObjectStorages.XObject
import kd.bos.olapServer.metadata.xObjectStorages.XObjectList
import kd.bos.olapServer.metadata.xObjectStorages.XObjectViewList
import kd.bos.olapServer.tools.Res

open class MetadataBuilderCollection<E> :XObjectViewList<E>
        where E: IXObjectView
            , E: INamedBuilder
{
    // Stays null until buildNameIndexes runs, and nothing resets it.
    private var _nameIndexes: NamedMap<E>? =null
    constructor(items: XObjectList, viewCreator: (XObject) -> E ) : super(items,viewCreator)

    fun add(name:String):E{
        // Adding is rejected once the index exists, since the new item would be missing from it.
        require(_nameIndexes == null)
        var session = items.owner.session
        // The object comes from the owner's session if there is one, otherwise a standalone
        // XObject.
        var newXObj = session?.createObject() ?:XObject()
        var newItem = viewCreator(newXObj)
        newItem.name = name
        // The hook sees the item after its name is set but before it joins the list.
        onAdding(name, newItem)
        add(newItem)
        return newItem
    }

    open fun onAdding(name:String, newItem:E)
    {

    }

    operator fun get(name: String): E
    {
        // A missing name throws; the message includes the parent name when a subclass supplies
        // one.
        return tryGet(name) ?:throw when(val parentName=getParentName())
        {
            null ->Res.getRuntimeException(Res.MetadataBuilderCollectionException_1, name)
            else ->Res.getRuntimeException(Res.MetadataBuilderCollectionException_2, parentName, name)
        }
    }

    fun tryGet(name: String): E?
    {
        _nameIndexes?.let {
            return it.tryGet(name)
        }

        forEach {
            // With duplicate names, the first match in list order wins.
            if(NamedMap.isMe(it,name))
                return it
        }
        return null
    }

    /**通过名称获取那么的时候，获取父对象的名称，方便调试
     * 返回父对象名称，如果父对象是空，则返回null，默认返回null*/
    protected open fun getParentName():String?
    {
        return null
    }

    /**构建名称索引，在所有对象加载进列表后才可以使用这个方法，使用 get(name:String) tryGet(name:String)方法获取对象，效率变高*/
    fun buildNameIndexes()
    {
        if(_nameIndexes==null)
            _nameIndexes = NamedMap<E>(size).apply {
                addAll(this@MetadataBuilderCollection)
            }
    }

    operator fun contains(name:String) : Boolean
    {
        return tryGet(name)!=null
    }

    fun remove(name: String): Boolean
    {
        // Each raw item is wrapped in a new view to compare names, and every match is removed.
        return items.removeIf{
            NamedMap.isMe(viewCreator(it), name)
        }
    }
}
