/*
 * A health report that adds tags, string data and a forbidPrivilege value to the plain report, and
 * is also an IAccessStrategy so that a container can register it with an access-strategy
 * collection. Jackson builds it through the annotated primary constructor, while code can use the
 * shorter constructor instead.
 */
package kd.bos.olapServer.monitorReports

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olapServer.security.IAccessStrategy
import kd.bos.olapServer.tools.getCurrentTime

class HealthReport @JsonCreator constructor
(
        @JsonProperty("id") id: String,
        @JsonProperty("cube") cube: String?,
        @JsonProperty("message") message: String,
        @JsonProperty("level") level: HealthReportLevel,
        @JsonProperty("tags") tags: Set<String>?,
        @JsonProperty("data") data: Map<String, String>?,
        @JsonProperty("forbidPrivilege") override var forbidPrivilege: Int,
        @JsonProperty("date") date: String?
) : PlainHealthReport(id, cube, message, level, date), IAccessStrategy
{
    // Containers match reports by tag, and a null set matches no tag.
    var tags: Set<String>? = tags
    var data: Map<String, String>? = data

    // Leaves tags and data null and stamps the report with the current time.
    constructor(
            id: String,
            cube: String?,
            message: String,
            level: HealthReportLevel,
            forbidPrivilege: Int) : this(id, cube, message, level, null, null, forbidPrivilege, getCurrentTime())
}
