/*
 * Holds plugins in an immutable snapshot swapped by compare-and-set, so readers never lock and
 * writers retry when another thread replaced the snapshot first. Each snapshot keeps the plugins
 * in insertion order plus a key map built from them; plugins with a null key are iterable but
 * cannot be looked up by key. Closing the collection closes every AutoCloseable plugin in the
 * current snapshot.
 */
package kd.bos.olapServer.storages.plugins

import java.util.concurrent.atomic.AtomicReference

class PluginCollection<TPlugin : Plugin, TContext>(val context: TContext) : Iterable<TPlugin> {

	// Immutable snapshot, replaced as a whole via compare-and-set
	private val _plugins = AtomicReference(Data<TPlugin>(ArrayList()))

	fun add(plugin: TPlugin) {
		while (true) {
			val currentData = _plugins.get()
			val newPlugins = ArrayList(currentData.items)
			val key = plugin.key
			// A keyed plugin replaces any plugin with the same key, and the newcomer goes to the
			// end of the list.
			if (key != null && currentData.map.containsKey(key)) {
				newPlugins.removeIf { it.key == key }
			}
			newPlugins.add(plugin)

			val newData = Data(newPlugins)
			if (_plugins.compareAndSet(currentData, newData)) {
				break
			}
		}
	}

	fun tryGet(key: Any): TPlugin? {
		return _plugins.get().map[key]
	}

	fun <T : TPlugin> remove(key: Any): T? {
		var removedItem: TPlugin? = null
		while (true) {
			val currentData = _plugins.get()
			removedItem = null

			val newPlugins = ArrayList(currentData.items)
			// Scanning from the end removes only the last plugin with this key.
			for (i in newPlugins.lastIndex downTo 0) {
				if (newPlugins[i].key == key) {
					removedItem = newPlugins.removeAt(i)
					break
				}
			}
			val replaceIt = newPlugins.size != currentData.items.size
			val newData = Data(newPlugins)
			// When nothing matched, the snapshot is left untouched and no compare-and-set is
			// attempted.
			if (!replaceIt || _plugins.compareAndSet(currentData, newData)) {
				break
			}
		}
		(removedItem as? AutoCloseable)?.close()
		return removedItem as? T
	}

	fun <T : TPlugin> getOrCreate(pluginKey: Any, initializer: (TContext) -> T): T {
		val plugin = tryGet(pluginKey)
		if (plugin != null) {
			return plugin as T
		}
		val newPlugin = initializer(context)
		// The initializer must return a plugin whose key equals pluginKey, otherwise
		// IllegalArgumentException is thrown.
		require(newPlugin.key == pluginKey)

		while (true) {
			val currentData = _plugins.get()
			val result = currentData.map[pluginKey]
			if (result != null) {
				// Another thread registered the plugin first; discard ours
				(newPlugin as? AutoCloseable)?.close()
				return result as T
			}

			val newPlugins = ArrayList(currentData.items)
			newPlugins.add(newPlugin)

			val newData = Data(newPlugins)
			if (_plugins.compareAndSet(currentData, newData)) {
				return newPlugin
			}
		}
	}

	private class Data<TPlugin : Plugin>(val items: List<TPlugin>) {
		val map: Map<Any, TPlugin>

		init {
			val newDict = HashMap<Any, TPlugin>(items.size)
			for (item in items) {
				val key = item.key
				if (key != null) {
					// If two items share a key, the later one wins in the map.
					newDict[key] = item
				}
			}
			map = newDict
		}

	}

	override fun iterator(): Iterator<TPlugin> {
		// Iteration walks the snapshot taken here, so concurrent adds or removals do not affect
		// it.
		return _plugins.get().items.iterator()
	}

	internal fun close() {
		for (plugin in this) {
			(plugin as? AutoCloseable)?.close()
		}
	}

}
