/*
 * Holds one shared Jackson ObjectMapper that leaves out null-valued properties, plus a default
 * JsonFactory.
 */
package kd.bos.olapServer.tools

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.databind.ObjectMapper

object JsonHelper{
    val mapper = ObjectMapper()
    val defaultFactory = JsonFactory()

    init {
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL)
    }

}
