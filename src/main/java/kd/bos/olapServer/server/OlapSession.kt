/*
 * Holds a session's cube name and optional command context; currentLocale takes a Locale from
 * OlapContext, else the JVM default.
 */
package kd.bos.olapServer.server

import java.util.Locale

import kd.bos.olapServer.common.OlapContext
import kd.bos.olapServer.performanceStatistics.ICommandContext

open class OlapSession(val cubeName: String) {

    var context: ICommandContext? = null

    companion object {
        val currentLocale: Locale
            get() = OlapContext.tryGetContext(Locale::class.java) ?: Locale.getDefault()
    }
}
