/*
 * Keeps a dimension's members in positional order and adds a UUID index built once at
 * construction. Construction fails if two members share an ID. Lookup by UUID either throws or
 * returns null for an unknown ID.
 */
package kd.bos.olapServer.metadata

import java.util.UUID
import kd.bos.olapServer.tools.Res

class MemberCollection(members: Array<Member>, parent: Dimension) :
    ArrayMetadataCollection<Member>(members) {
    private val parent: Dimension

    override val parentName: String
        get() = "Dimension[" + parent.name + ']'
    private val uuid2MemberMap: HashMap<UUID, Member>

    init {
        this.parent = parent
        uuid2MemberMap = HashMap()
        // put returns the member previously mapped to that ID, so any member whose ID was already
        // seen lands in duplicates; only the first of these is reported.
        val duplicates = this.filter { m ->
            uuid2MemberMap.put(m.ID, m) != null
        }
        if (!duplicates.isEmpty()) {
            val dup: Member = duplicates.iterator().next()
            throw Res.getRuntimeException(
                Res.memberCollectionException_1,
                dup.name, dup.ID
            )
        }
    }

    operator fun get(uuid: UUID): Member {
        val member = uuid2MemberMap[uuid]
        if (member != null) {
            return member
        }
        throw Res.getRuntimeException(
            Res.memberCollectionException_2, uuid
        )
    }

    fun tryGet(uuid: UUID): Member? {
        return uuid2MemberMap[uuid]
    }
}
