/*
 * Turns a throwable into a serializable error record made of its message and a flattened trace of
 * its whole cause chain.
 */
package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

class ExceptionInfo @JsonCreator constructor(
    @JsonProperty("errorMsg") val errorMsg: String,
    @JsonProperty("stackTrace") val stackTrace: ArrayList<String>
) {
    /**
     * For each throwable from e down through its causes, adds a header line "class: message"
     * followed by one line per stack frame. A two-level chain therefore yields two headers, each
     * followed by its own frames.
     */
    constructor(e: Throwable) : this(e.message ?: "", ArrayList<String>()) {
        var ex: Throwable? = e
        while (ex != null) {
            stackTrace.add(ex.javaClass.toString() + ": " + ex.localizedMessage)
            for (st in ex.stackTrace) {
                stackTrace.add(st.toString())
            }
            ex = ex.cause
        }
    }
}
