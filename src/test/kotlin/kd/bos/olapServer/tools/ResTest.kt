/*
 * Checks Res, which builds messages from a key and its arguments and wraps them in exceptions.
 * Placeholders take arguments by position, and a cause is kept apart from the arguments. A single
 * array stands for the whole argument list, missing arguments print as nothing, and keys can throw
 * through an extension function.
 */
package kd.bos.olapServer.tools

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.tools.Res.throwException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import java.math.BigDecimal

class ResTest {
    @Test
    fun runtimeExceptionCarriesFormattedMessage() {
        // The arguments 13, 1 and 12 fill the placeholders in the order given.
        val ex = Res.getRuntimeException(Res.saveCommandExecutorException_5, 13, 1, 12)
        assertEquals("Each row must hold 13 dimension and 1 measure values, but it holds 12.", ex.message)
    }

    @Test
    fun causeIsKeptAndNotFormatted() {
        val cause = IllegalStateException("bad value")
        // The cause is not a format argument: 1234 and the cause's message fill the two
        // placeholders, and the cause is attached as it is.
        val ex = Res.getRuntimeException(Res.saveCommandExecutorException_6, cause, 1234, cause.message)
        assertSame(cause, ex.cause)
        assertEquals("Failed to read data row 1234: bad value", ex.message)
    }

    @Test
    fun argumentsAreWrittenAsText() {
        val ex = Res.getNotSupportedException(Res.ArrayJsonReaderException_8,
            BigDecimal("-999999999999.999999"), BigDecimal("999999999999.999999"), BigDecimal("1E+20"))
        // The third argument comes first in the message, so placeholders pick arguments by index
        // rather than by order; BigDecimal is written as its own text, 1E+20.
        assertEquals("The value 1E+20 is out of range; it must be between -999999999999.999999 and 999999999999.999999.", ex.message)
    }

    @Test
    fun arrayArgumentIsTheArgumentList() {
        // Sales, the array's second element, fills the first placeholder.
        assertEquals("Item Sales does not exist in Cube1.",
            Res.format(Res.MetadataCollectionException_4, arrayOf<Any>("Cube1", "Sales")))
    }

    @Test
    fun missingArgumentsAreLeftEmpty() {
        // With no arguments, the placeholder prints as nothing instead of throwing.
        assertEquals("The object   is referenced more than once or belongs to another session.",
            Res.format(Res.XObjectException_2))
    }

    @Test
    fun notSupportedExceptionIsTheCommonOne() {
        val ex: NotSupportedException = Res.getNotSupportedException(Res.VersionException_1, "1.x")
        assertEquals("Invalid version: 1.x.", ex.message)
    }

    @Test
    fun memberExtensionsOnKeys() {
        val ex = assertThrows(RuntimeException::class.java) { Res.cellSetException_1.throwException(3) }
        assertEquals("The coordinates must hold 3 values, one for each dimension.", ex.message)
    }

    @Test
    fun currentTimeIsText() {
        // Only the length, 23 characters, is checked, because the time itself changes.
        assertEquals(23, getCurrentTime().length)
    }
}
