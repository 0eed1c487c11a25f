/*
 * Chooses a compute mode by scanning an expression's text. getComputeMode picks Full when
 * isExistConst reports "FULL" and Default otherwise. isExistConst makes two character-by-character
 * passes over the text. The first looks for .add or .subtract called with an integer literal or a
 * decimal(...) argument. The second checks whether the whole expression is a space-separated list
 * of constants.
 */
package kd.bos.olapServer.computingEngine

class ComputingHelper {
    companion object {
        fun getComputeMode(expression:String):ComputeMode{
            if(isExistConst(expression)=="FULL"){
                return ComputeMode.Full;
            }else{
                return ComputeMode.Default;
            }
        }

        // Returns "FULL" when a constant is added/subtracted (.add/.subtract with a number or decimal)
        // or when the expression consists only of constants; otherwise returns "".
        fun isExistConst(expression: String): String {
            var i: Int = 0
            while (i < expression.length) {
                val char = expression.get(i)

                // A value(...) call is skipped up to its first ')', so a '.' inside its
                // parentheses never starts a match; in "value(a).add(10)" the scan jumps from
                // index 0 to the '.' at index 8.
                if (char == 'v') {
                    if (i + 5 - 1 < expression.length && (expression.get(i + 1) == 'a' && expression.get(i + 2) == 'l' && expression.get(i + 3) == 'u' && expression.get(i + 4) == 'e')) {
                        i += 4
                    }
                    i++
                    while (i < expression.length && expression.get(i) == ' ') i++
                    if (i < expression.length && expression.get(i) == '(') {
                        while (i < expression.length && expression.get(i) != ')') i++
                    }

                    i++
                    continue
                } else if (char == '.') {
                    i++
                    var i1 = i
                    var j : Int= 0
                    // j is the length of the matched method name, so i lands just past it; each
                    // match also needs at least one character after the name.
                    if (i + 3 < expression.length && (expression.get(i) == 'a' && expression.get(i + 1) == 'd' && expression.get(i + 2) == 'd')) {
                        j = 3
                    } else if (i + 8 < expression.length && (expression.get(i) == 's' && expression.get(i + 1) == 'u' && expression.get(i + 2) == 'b' && expression.get(i + 3) == 't' && expression.get(i + 4) == 'r' && expression.get(i + 5) == 'a' && expression.get(i + 6) == 'c' && expression.get(i + 7) == 't')) {
                        j = 8
                    } else {
                        continue

                    }
                    i = i1 + j
                    while (i < expression.length && expression.get(i) == ' ') i++
                    if (i < expression.length && expression.get(i) == '(') {
                        // A decimal(...) argument counts as a constant at once, whatever it
                        // contains.
                        i++
                        if (i + 7 < expression.length && (expression.get(i) == 'd' && expression.get(i + 1) == 'e' && expression.get(i + 2) == 'c'
                                    && expression.get(i + 3) == 'i' && expression.get(i + 4) == 'm'
                                    && expression.get(i + 5) == 'a' && expression.get(i + 6) == 'l')) {
                            return "FULL"
                        }
                        while (i < expression.length && expression.get(i) == ' ') i++
                        if (i < expression.length && (expression.get(i) == '-' || expression.get(i) == '+')) {
                            i++
                        }
                        // Only an optional sign followed by ASCII digits up to ')' matches. ':' is
                        // the code point after '9'. ".add( -5 )" returns FULL, while "1.5" stops
                        // at the dot and does not match.
                        while (i < expression.length && expression.get(i) != ')') {
                            if (!(expression.get(i) >= '0' && expression.get(i) < ':')) break
                            i++
                        }
                        while (i < expression.length && expression.get(i) == ' ') i++
                        if (i < expression.length && expression.get(i) == ')') {
                            return "FULL" }
                    }
                    i++
                    continue
                } else {
                    i++
                }
            }
            // Second pass: FULL only when every space-separated token is an optionally signed
            // integer or a decimal(...) token. "1 + 2" passes because a lone '+' is read as a sign
            // with no digits; "3 * 4" fails at '*'.
            i = 0
            while (i < expression.length) {
                while (i < expression.length && expression.get(i) == ' ') i++
                if (expression.get(i) == 'd' && i + 7 < expression.length && (expression.get(i + 1) == 'e' && expression.get(i + 2) == 'c' && expression.get(
                        i + 3
                    ) == 'i' && expression.get(i + 4) == 'm'
                            && expression.get(i + 5) == 'a' && expression.get(i + 6) == 'l')
                ) {
                    // Skips "decimal" and the one character after it, then everything up to and
                    // past the closing ')'.
                    i += 8
                    while (i < expression.length && expression.get(i) == ' ') i++
                    while (i < expression.length && expression.get(i) != ')') i++

                    i++
                    while (i < expression.length && expression.get(i) == ' ') i++
                } else {
                    if (expression.get(i) == '-' || expression.get(i) == '+') {
                        i++
                    }
                    while (i < expression.length && expression.get(i) != ' ') {
                        // Any non-digit inside a token, such as a letter of value(a), ends the
                        // check with "".
                        if (!(expression.get(i) >= '0' && expression.get(i) < ':')) return ""
                        i++
                    }
                    while (i < expression.length && expression.get(i) == ' ') i++
                }
                // Reaching the end right after a token means every token was a constant.
                if (i == expression.length) return "FULL"
            }
            return ""
        }
    }
}
