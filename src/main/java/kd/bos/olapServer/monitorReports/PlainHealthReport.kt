/*
 * The base health report, holding an id, an optional cube, a message, a level and a date, which
 * Jackson fills through the annotated constructor.
 */
package kd.bos.olapServer.monitorReports

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olapServer.tools.getCurrentTime

open class PlainHealthReport @JsonCreator constructor
(
        @JsonProperty("id")
        var id: String,

        @JsonProperty("cube")
        var cube: String?,

        @JsonProperty("message")
        var message: String,

        @JsonProperty("level")
        var level: HealthReportLevel,

        @JsonProperty("date")
        var date: String?
)
{
    init
    {
        // A null date, for example when the JSON omits it, becomes the current time, so the date
        // is never null after construction.
        if (date == null)
            date = getCurrentTime()
    }
}
