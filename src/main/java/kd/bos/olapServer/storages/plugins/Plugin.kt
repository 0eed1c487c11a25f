/*
 * Base of all plugins: keyless and enabled unless overridden.
 */
package kd.bos.olapServer.storages.plugins

abstract class Plugin {
	open val key: Any?
		get() = null

	open val enabled: Boolean
		get() = true

}
