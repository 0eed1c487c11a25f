/*
 * Keeps a dimension's settings as registered fields on an XObject and turns them into either a
 * built XDimension or a temporary TDimension. Every property reads and writes x directly, so the
 * builder holds no state of its own apart from the lazily created member wrapper. Members are
 * added through MemberBuilderCollection, which repairs each new member's id, and allowNull keeps
 * Member.Null in or out of that list. Both build paths call repairProperties first, so empty
 * formats are filled in before they are passed on.
 */
package kd.bos.olapServer.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore

import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.IAliasedItem
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.metadata.MemberCollection
import kd.bos.olapServer.metadata.TDimension
import kd.bos.olapServer.metadata.xBuilds.XDimension
import kd.bos.olapServer.metadata.xBuilds.XMember
import kd.bos.olapServer.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer.metadata.xObjectStorages.XObject
import kd.bos.olapServer.metadata.xObjectStorages.XObjectList
import kd.bos.olapServer.metadata.xObjectStorages.XSystemFieldContainer

class DimensionBuilder internal constructor(@JsonIgnore override val x: XObject
) : IXObjectView, INamedBuilder, IAliasedItem
{
    internal companion object {
        /**
         * Each handle pairs a field name with a fixed numeric id in XSystemFieldContainer, and the
         * properties below read and write x through these handles.
         */
        val NAME_FIELD = XSystemFieldContainer.registerNotNullStringField("name",51)
        val MEMBERS_FIELD = XSystemFieldContainer.registerXObjectListField("members",52)
        val ALLOWNULL_FIELD = XSystemFieldContainer.registerBooleanField("allowNull",53)
        val CONTINUOUSDATA_FIELD = XSystemFieldContainer.registerBooleanField("continuousData", 54)
        val DEFAULTMEMBERNAME_FIELD = XSystemFieldContainer.registerNotNullStringField("defaultMemberName", 55)
        val DATAFORMAT_FIELD = XSystemFieldContainer.registerNotNullStringField("dataFormat", 56)
        val INDEXFORMAT_FIELD = XSystemFieldContainer.registerNotNullStringField("indexFormat", 57)
        val ALIAS_FIELD = XSystemFieldContainer.registerStringField("alias",58)
    }

    @JsonIgnore
    internal constructor(name: String) : this() {
        this.name = name
    }

    @JsonCreator
    internal constructor() : this(XObject())

    internal constructor(source: Dimension) : this() {
        // Copies every setting from a built Dimension inside XObject.loading, using the source's
        // xId.
        XObject.loading(x, source.xId) {
            name = source.name
            aliases = source.aliases
            // written directly so the null member is not added while loading
            x.setValue(ALLOWNULL_FIELD, source.allowNull)
            members.from(source.members)
            // A source with no default member stores an empty name here.
            defaultMemberName = source.defaultMember?.name ?: ""
            continuousData = source.continuousData
            dataFormat = source.dataFormat
            indexFormat = source.indexFormat
        }
    }

    override var name: String
        get() = x.getValue(NAME_FIELD) as String
        set(value) { x.setValue(NAME_FIELD, value) }

    @get:JsonIgnore
    override var aliases: Collection<String>
        get() = IAliasedItem.Utils.splitAlias(alias)
        set(value) { alias = IAliasedItem.Utils.joinAlias(value) }

    // All aliases are kept in this one nullable field; the aliases getter splits it and the setter
    // joins the collection back into it.
    private var alias: String?
        get() = x.getValueWithNull(ALIAS_FIELD) as String?
        set(value) { x.setValue(ALIAS_FIELD, value) }

    var allowNull: Boolean
        get() = x.getValue(ALLOWNULL_FIELD) as Boolean
        set(value) {
            x.setValue(ALLOWNULL_FIELD, value)
            // Runs after the write, so the member list follows the new value at once.
            repairAllowNull()
        }

    var defaultMemberName: String
        get() = x.getValue(DEFAULTMEMBERNAME_FIELD) as String
        set(value) { x.setValue(DEFAULTMEMBERNAME_FIELD, value) }

    var continuousData: Boolean
        get() = x.getValue(CONTINUOUSDATA_FIELD) as Boolean
        set(value) { x.setValue(CONTINUOUSDATA_FIELD, value) }

    var dataFormat: String
        get() = x.getValue(DATAFORMAT_FIELD) as String
        set(value) { x.setValue(DATAFORMAT_FIELD, value) }

    var indexFormat: String
        get() = x.getValue(INDEXFORMAT_FIELD) as String
        set(value) { x.setValue(INDEXFORMAT_FIELD, value) }

    // Created on first access over the MEMBERS_FIELD list of x, so adding or removing members
    // changes x itself.
    val members: MemberBuilderCollection by lazy { MemberBuilderCollection(x.getValue(MEMBERS_FIELD) as XObjectList) }

    class MemberBuilderCollection internal constructor(items: XObjectList)
        : MetadataBuilderCollection<MemberBuilder>(items, { MemberBuilder(it) })
    {
        // The name is read from the list's owning XObject, so a dimension named Year gives
        // "Dimension[Year]".
        override fun getParentName() = "Dimension[${items.owner.getValue(NAME_FIELD) as String}]"

        override fun onAdding(name: String, newItem: MemberBuilder) {
            // Each member's id is repaired from the name it is added under, before it joins the
            // collection.
            newItem.repairId(name)
        }

        fun from(source: MemberCollection) {
            source.forEach { add(MemberBuilder(it)) }
        }
    }

    // The XDimension gets members.size up front, while the members themselves are built later in
    // the lambda, which receives the new dimension.
    fun build(position: Int): XDimension {
        repairProperties()
        val xMembers = members
        return XDimension(x.id, name, aliases, allowNull, continuousData, dataFormat, indexFormat, defaultMemberName, position, members.size) { dimension ->
            val itr = xMembers.iterator()
            var tmp: Array<Member>
            // The iterator is read in order, so the builder at index i is built with position i
            // and tied to the new dimension.
            tmp = Array(xMembers.size) { (itr.next()).build(it, dimension) }
            val collection = MemberCollection(tmp, dimension)
            for (i in 0 until collection.count) {
                // each built member must sit at its own position
                require(i == tmp[i].position)
                // Expressions are built only after the whole collection exists, so one member's
                // expression can refer to any other member.
                xMembers[i].buildOriginalExpression(tmp[i] as XMember, collection)
            }
            collection
        }
    }

    fun tempBuild(position: Int): Dimension {
        repairProperties()
        // Unlike build, this passes the live builder collection rather than built members.
        return TDimension(x.id, name, aliases, allowNull, continuousData, dataFormat, indexFormat, defaultMemberName, position, members)
    }

    // fills in default formats when none are set
    internal fun repairProperties() {
        // With an empty dataFormat, continuousData true gives "rk2" and false gives "dk"; a
        // non-empty value is kept.
        if (dataFormat == "") dataFormat =  if (continuousData) "rk2" else "dk"
        if (indexFormat == "") indexFormat =  "mv3"
    }

    private fun repairAllowNull() {
        if (allowNull) {
            // The contains check stops Member.Null from being added twice when allowNull is set to
            // true again.
            if (!members.contains(Member.Null))
                members.add(Member.Null)
        } else
            members.remove(Member.Null)
    }

    // For example, a dimension Year with three members gives
    // "Year:members[3],continuousData=false".
    override fun toString() = "$name:members[${members.size}],continuousData=$continuousData"
}
