/*
 * Handles comma-separated alias strings. splitAlias splits the raw text. splitAliasFromCommand
 * also cleans the parts against the item's name, and joinAlias builds the string back.
 */
package kd.bos.olapServer.metadata

interface IAliasedItem {
    val aliases: Collection<String>

    object Utils{
        private val emptyStringList = emptyList<String>()

        fun splitAlias(alias: String?): Collection<String> {
            // A null or empty alias gives an empty list, and nothing is split.
            if(alias == null  || alias == "") return emptyStringList
            else return alias.split(',')
        }

        fun splitAliasFromCommand(name: String, alias: String?): Collection<String> {
            val aliases = splitAlias(alias)
            if(aliases.isEmpty()) return aliases

            // Parts are trimmed. Blank parts and parts equal to name (ignoring case) are dropped.
            // With two or more left, duplicates are merged by upper-case key, and the last
            // spelling wins; the order then follows HashMap. Example: name "Sales" and alias "a, A
            // ,sales" give ["A"].
            return aliases
                    .map { (if(it.isBlank()) null else it.trim())?.takeUnless { s-> s.equals(name, true)} }
                    .filterNotNull()
                    .let { if(it.isEmpty() || it.count() <= 1) it else HashMap<String, String>().apply { it.forEach { s -> put(s.toUpperCase(), s) } }.values }
                    .toList()

        }

        // An empty collection gives null, so joinAlias and splitAlias invert each other.
        fun joinAlias(aliases: Collection<String>) = if(aliases.isEmpty()) null
                                                    else if(aliases.size == 1) aliases.first()
                                                    else aliases.joinToString(",")
    }
}
