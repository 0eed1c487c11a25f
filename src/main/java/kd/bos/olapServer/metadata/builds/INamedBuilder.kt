/*
 * Shared contract for builders that carry a mutable name.
 */
package kd.bos.olapServer.metadata.builds

interface INamedBuilder {
    var name: String
}
