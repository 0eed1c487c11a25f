package kd.bos.olapServer.common

import java.nio.file.Path

/**
 * Common utility functions for managing file system
 */
object Paths {
    /**
     * Converts a path string, or a sequence of strings that when joined form a path string, to a [Path].
     * If [more] does not specify any elements then the value of the [first] parameter is the path string to convert.
     * If [more] specifies one or more elements then each non-empty string, including [first], is considered to be
     * a sequence of name elements (see [Path]) and is joined to form a path string.
     */
    operator fun get(first: String, vararg more: String): Path {
        // Thin wrapper so callers can write Paths[first, ...]; the same rules apply, including
        // InvalidPathException on malformed input.
        return java.nio.file.Paths.get(first, *more)
    }
}
