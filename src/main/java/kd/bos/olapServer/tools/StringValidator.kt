/*
 * Checks names against a shared character rule and resolves qualified names against a cube.
 * validate and validateMember both run validateCommon and either return true or throw; the member
 * form also admits '.' through MemberValidator. validateOwnerUniqueName picks the expected number
 * of name parts for a metadata type. validateStrFormat then splits the name, checks the cube and
 * replaces each part with its stored name.
 */
package kd.bos.olapServer.tools

import java.util.regex.Pattern

import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.MetadataTypes

object StringValidator {
    fun validate(str: String): Boolean {
        validateCommon(str)
        return true
    }

    private val validRegex = Pattern.compile("^[a-zA-Z0-9][a-zA-Z0-9_-]*$");
    private val memberValidRegex = Pattern.compile("^[a-zA-Z0-9](\\.?[a-zA-Z0-9_-])*$");
    private val keywords = setOf("all", "none", "other");

    /**
     * Lets a caller widen the set of characters validateCommon accepts.
     */
    private abstract class CharValidator {
        abstract fun validate(c: Char): Boolean
    }

    private object MemberValidator : CharValidator() {
        override fun validate(c: Char): Boolean {
            return c == '.';
        }
    }


    /**
     * Rules in order: not empty, at most 50 characters, first character a letter or digit, later
     * characters also '_' or '-', plus whatever other accepts at any position. A space gets its
     * own error, and any other character gets a general one.
     */
    private fun validateCommon(str: String, other: CharValidator? = null) {
        if (str.isEmpty()) {
            throw Res.getRuntimeException(Res.getStringValidatorException_1());
        }
        if (str.length > 50) {
            throw Res.getRuntimeException(Res.getStringValidatorException_2(), str);
        }
        for (i in 0 until str.length) {
            val c = str[i];
            if (c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9')
                continue;
            if (i > 0 && (c == '_' || c == '-'))
                continue;
            if (other != null && other.validate(c)) continue;
            if (c == ' ')
                throw Res.getRuntimeException(Res.getStringValidatorException_3(), str);
            throw Res.getRuntimeException(Res.getStringValidatorException_4(), str);
        }
        // Only lengths 3 to 5 can match a keyword; the check ignores case, so "ALL" or "None" is
        // refused.
        if (str.length in 3..5) {
            val strTemp = str.toLowerCase();
            if (keywords.contains(strTemp)) {
                throw Res.getRuntimeException(Res.getStringValidatorException_5(), strTemp);
            }
        }
    }


    fun validateMember(str: String): Boolean {
        validateCommon(str, MemberValidator);
        return true;
    }

    fun validateOwnerUniqueName(cube: Cube, str: String, types: MetadataTypes): List<String> {
        // Also rejects strings made only of whitespace.
        if (str.isNullOrBlank()) {
            throw Res.getRuntimeException(Res.getStringValidatorException_1());
        }
        // Dimension, measure and both rule types take only the cube name; members take cube and
        // dimension, and aggregation factors take three parts.
        when (types) {
            MetadataTypes.Dimension -> {
                return validateStrFormat(cube, str, 1);
            }
            MetadataTypes.Measure -> {
                return validateStrFormat(cube, str, 1);
            }
            MetadataTypes.Member -> {
                return validateStrFormat(cube, str, 2);
            }
            MetadataTypes.AggFactor -> {
                return validateStrFormat(cube, str, 3);
            }
            MetadataTypes.ValidDataRule -> {
                return validateStrFormat(cube, str, 1);
            }
            MetadataTypes.AggShieldRule -> {
                return validateStrFormat(cube, str, 1);
            }
            else -> throw RuntimeException();
        }


    }

    private fun validateStrFormat(cube: Cube, str: String, splitSize: Int): List<String> {
        val atIndex = str.indexOf('@');
        lateinit var arr: MutableList<String>;
        if (atIndex >= 0) {
            arr = str.substring(0, atIndex).split(".").toMutableList();
            arr.add(str.substring(atIndex + 1));
        } else {
            arr = str.split(".").toMutableList();
        }
        val pattern = when (splitSize) {
            1 -> "cubeName"
            2 -> "cubeName.dimensionName"
            3 -> "cubeName.dimensionName.memberName or cubeName.dimensionName@memberName"
            else -> throw RuntimeException()
        };
        if (arr.size != splitSize) {
            throw Res.getRuntimeException(Res.getStringValidatorException_6(), str, pattern);
        }

        // The cube part matches case-insensitively and is replaced by cube.name.
        if (arr.size >= 1) {
            if (!cube.name.equals(arr[0], ignoreCase = true))
                throw Res.getRuntimeException(Res.getStringValidatorException_7(), arr[0]);
            arr[0] = cube.name;
        }
        if (arr.size >= 2) {
            arr[1] = cube.dimensions.get(arr[1]).name;
        }
        if (arr.size >= 3) {
            // The member lookup uses arr[1], which already holds the dimension's stored name.
            arr[2] = cube.dimensions.get(arr[1]).members.get(arr[2]).name;
        }
        return arr;
    }

}
