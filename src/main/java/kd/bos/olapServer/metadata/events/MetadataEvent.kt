/*
 * Base for metadata events: callers register actions in three phases, and invoke runs every before
 * action, then every core action, then every after action, each in registration order.
 */
package kd.bos.olapServer.metadata.events

open class MetadataEvent()
{
    private val _beforeEvents: MutableList<() -> Unit> = mutableListOf()
    private val _coreEvents: MutableList<() -> Unit> = mutableListOf()
    private val _afterEvents: MutableList<() -> Unit> = mutableListOf()

    fun before(action: () -> Unit)
    {
        _beforeEvents.add(action)
    }

    fun core(action: () -> Unit)
    {
        _coreEvents.add(action)
    }

    fun after(action: () -> Unit)
    {
        _afterEvents.add(action)
    }

    /**
     * The lists are never cleared, so a second invoke reruns every action; an exception stops all
     * remaining ones.
     */
    fun invoke()
    {
        _beforeEvents.forEach { e -> e() }
        _coreEvents.forEach { e -> e() }
        _afterEvents.forEach { e -> e() }
    }
}
