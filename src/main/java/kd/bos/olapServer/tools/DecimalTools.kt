/*
 * Adds a Decimal extension that writes the value's text to an Appendable with trailing fractional
 * zeros removed.
 */
package kd.bos.olapServer.tools

import org.decimal4j.api.Decimal

object DecimalTools {
    // 输出时去掉小数部分末尾的 0（以及多余的小数点）
    fun Decimal<*>.toString(appendable: Appendable) {
        val str = this.toString()
        val len = str.length
        var c = '\u0000'

        // Finds the last non-'0' character, then looks back for a dot: "12.500" gives "12.5",
        // "12.000" stops on the dot and gives "12", and "100" has no dot so is written whole.
        for (current in len - 1 downTo 0) {
            c = str[current]
            if (c != '0') {
                var dotIndex = current
                while (dotIndex >= 0) {
                    c = str[dotIndex]
                    if (c == '.') {
                        break
                    }
                    dotIndex--
                }

                if (dotIndex > 0) {
                    if (dotIndex == current) {
                        appendable.append(str, 0, current)
                    } else {
                        appendable.append(str, 0, current + 1)
                    }
                } else {
                    appendable.append(str)
                }
                return
            }
        }

        appendable.append(str)
    }
}
