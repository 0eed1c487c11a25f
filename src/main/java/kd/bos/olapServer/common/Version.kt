/*
 * Represents a major.minor version that can be parsed from text, compared and ordered.
 * createVersion reads the two leading numeric fields and keeps the original text for display,
 * while comparison, equality and hashing use only the two numbers. currentVersion is computed
 * once, first from the package's Implementation-Version manifest attribute and otherwise from a
 * version.gradle file found near the working directory. It is null when neither source yields a
 * parsable value.
 */
package kd.bos.olapServer.common

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.util.regex.Matcher
import java.util.regex.Pattern
import kd.bos.olapServer.tools.Res

/**
 * 表示版本号
 */
class Version : Comparable<Version> {
    constructor (majorVersion: Int, minorVersion: Int) : this(majorVersion, minorVersion, null)

    private constructor (majorVersion: Int, minorVersion: Int, stringValue: String?) {
        this.majorVersion = majorVersion
        this.minorVersion = minorVersion
        _stringValue = stringValue
    }

    val majorVersion: Int
    val minorVersion: Int
    private val _stringValue: String?

    val stringValue: String
        get() {
            // Text given to createVersion is shown as it was given, and a version built from
            // numbers prints as "major.minor", for example 2.5.
            var str = _stringValue
            if (str == null) {
                str = majorVersion.toString() + '.' + minorVersion
            }
            return str
        }

    override fun compareTo(other: Version): Int {
        if (majorVersion > other.majorVersion) {
            return 1
        } else if (majorVersion < other.majorVersion) {
            return -1
        } else if (minorVersion > other.minorVersion) {
            return 1
        } else if (minorVersion < other.minorVersion) {
            return -1
        }
        return 0
    }

    override fun hashCode(): Int {
        // This agrees with equals, since both use only the two numbers.
        return majorVersion xor minorVersion
    }

    override fun equals(other: Any?): Boolean {
        // Text after the minor field is ignored, so "3.12.5" equals Version(3, 12).
        return other is Version && compareTo(other) == 0
    }

    override fun toString(): String {
        return stringValue
    }

    val isEmpty: Boolean
        get() = majorVersion == 0 && minorVersion == 0

    companion object {
        /**
         * Evaluated once when the companion is initialised, so later changes to the manifest or
         * the file are not seen.
         */
        val currentVersion: Version? = curVersion

        fun createVersion(value: String): Version {

            // 先计算出主次版本
            var majorVersion = 0
            var minorVersion = 0
            var i = 0
            var c = 0.toChar()
            val vLen = value.length
            // This loop reads up to the first '.' and the second loop up to the next one, and
            // anything after that is not read. Tracing "3.12.5" gives major 3, minor 12 and
            // stringValue "3.12.5". Any character other than a digit or '.' throws.
            while (i < vLen) {
                // 主版本
                c = value[i++]
                if (c in '0'..'9') {
                    majorVersion = majorVersion * 10 + (c - '0')
                } else if (c == '.') {
                    break
                } else {
                    throw Res.getNotSupportedException(Res.VersionException_1, value)
                }
            }
            while (i < vLen) {
                // 次版本
                c = value[i++]
                if (c in '0'..'9') {
                    minorVersion = minorVersion * 10 + (c - '0')
                } else if (c == '.') {
                    break
                } else {
                    throw Res.getNotSupportedException(Res.VersionException_1, value)
                }
            }


            // 构造结果
            return Version(majorVersion, minorVersion, value)
        }

        private val curVersion: Version?
            private get() {
                val versionFromJar: String? = Version::class.java.getPackage().implementationVersion
                return try {
                    if (versionFromJar != null) {
                        createVersion(versionFromJar)
                    } else {
                        versionFromFile
                    }
                } catch (ex: Exception) {
                    null
                }
            }

        private val versionFromFile: Version?
            private get() {
                val jarOrClassesPath = File(java.lang.System.getProperty("user.dir", ""))
                // When the working directory is named out, the file is looked for two levels up,
                // otherwise one level up.
                val configDirPath = if (jarOrClassesPath.name.equals("out")) jarOrClassesPath.parentFile.parentFile.path else jarOrClassesPath.parentFile.path
                val configFile: File = Paths.get(configDirPath, "version.gradle").toFile()
                if (!configFile.exists() || !configFile.isFile) return null
                val pt: Pattern = Pattern.compile("version *= *\"*\"")
                BufferedReader(FileReader(configFile)).use { reader ->
                    var line: String? = reader.readLine()
                    while (line != null) {
                        val mt: Matcher = pt.matcher(line)
                        if (mt.find()) {
                            line.let { line ->
                                val start = line.indexOf("\"", mt.start(), false) + 1
                                val end = line.indexOf("\"", start, false)
                                val versionStr = line.substring(start, end)
                                return createVersion(versionStr)
                            }
                        }
                        line = reader.readLine()
                    }
                    return null
                }
            }

        fun max(a: Version?, b: Version?): Version? {
            // A null argument is ignored, and when the two versions are equal b is returned.
            return if (a == null) {
                b
            } else if (b == null) {
                a
            } else if (a.compareTo(b) > 0) {
                a
            } else {
                b
            }
        }
    }
}
