/*
 * Packs cell values of several types into either a single non-negative Int or a tagged byte form,
 * and turns both back into values. encode returns the packed Int when a number is non-negative,
 * below 2^29 and has at most three decimal places. Otherwise it writes bytes into the
 * EncodeContext, sets ctx.len or opens a stream, and returns -1. In the byte form the high nibble
 * of the first byte is the type tag: 0 and 1 for positive and negative numbers, 2 boolean, 3
 * string, 4 UUID, 7 byte array or stream. For numbers the low nibble holds the scale. The two
 * decode overloads invert these two forms.
 */
package kd.bos.olapServer.memoryMappedFiles.dynamicData

import java.io.ByteArrayInputStream
import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import java.util.UUID

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.Bits
import kd.bos.olapServer.tools.Res

import kotlin.text.Charsets

import org.decimal4j.immutable.Decimal6f

import sun.misc.Unsafe

class Encoding : IEncoding {


    // The top 3 bits hold the decimal scale, the lower 29 bits the unscaled value.
    override fun decode(zipInt: Int): Any {
        // shr keeps the sign, so a negative zipInt gives flags -4..-1 and reaches the exception.
        val flags = zipInt shr 29

        var realValue = (zipInt and 0x1FFFFFFF)
        return when (flags) {
            0 -> realValue
            // Example: 0x20000000 or 125 gives flags 1 and 125, which is Decimal6f 12.5.
            1, 2, 3 -> Decimal6f.valueOfUnscaled(realValue.toLong(), flags)
            else -> throw IllegalArgumentException("zipInt = $zipInt")
        }
    }

    /**
     * A packed result is at most 0x60000000 or a value below 0x20000000, so it is never negative
     * and cannot clash with -1. After -1 the bytes are in ctx.
     */
    override fun encode(value: Any?, ctx:EncodeContext):Int
    {

          // null and any other type fall to the NotSupportedException.
          return when (value) {
              is BigDecimal-> encodeBigDecimal(value, ctx)
              is Int -> encodeInt(value, ctx)
              is Long -> encodeLong(value, ctx)
              is Decimal6f -> encodeDecimal(value, ctx)
              is Boolean -> encodeBool(value, ctx)
              is String -> encodeString(value, ctx)
              is UUID -> encodeUUID(value, ctx)
              is IBoxedOutputStream -> encodeStream(value, ctx)
              is ByteArray -> encodeByteArray(value, ctx)
              else -> throw NotSupportedException("encode in heap error,notSupported")
          }

 }

    /**
     * len is the stored byte count; only the string and byte-array branches use it.
     */
    override fun decode(byteArray: ByteArray, len: Int):Any
    {
      val flag = byteArray[0].toInt()
      return when(flag shr 4)
      {
          0 -> decodeDecimal(byteArray, flag, false)
          1 -> decodeDecimal(byteArray, flag, true)
          // encodeBool writes 1 for true and 10 for false, so any byte other than 1 reads as
          // false.
          2 -> byteArray[1] == 1.toByte()
          3 -> {
                // 48, 49 and 50 are the 0x30, 0x31 and 0x32 headers that encodeString writes for
                // zero, one and more payload bytes.
                require(flag in 48..50)
                when (flag){
                    48 -> ""
                    // Skips the header byte; the remaining len - 1 bytes are the UTF-8 payload.
                    50 -> String(byteArray, 1, len - 1, Charsets.UTF_8)
                    else -> byteArray[1].toInt().toChar().toString()
                }
             }
          4 -> decodeUUID(byteArray)
          7 -> decodeByteArray(byteArray, len)
          else -> throw NotSupportedException("decode in heap error,notSupported")
      }



    }

    @Suppress("NOTHING_TO_INLINE")

    companion object {

        /**
         * Obtains the Unsafe instance through its private theUnsafe field. The two offsets below
         * let getIntVal and getIntCompact read BigDecimal's unscaled value straight from its
         * fields.
         */
        private val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").also { it.isAccessible = true }[null] as Unsafe
        private val intValOffset = unsafe.objectFieldOffset(BigDecimal::class.java.getDeclaredField("intVal"))
        private val intCompactOffset = unsafe.objectFieldOffset(BigDecimal::class.java.getDeclaredField("intCompact"))
        private inline fun getIntVal(bigDecimal: BigDecimal): BigInteger? {
            return unsafe.getObjectVolatile(bigDecimal, intValOffset) as? BigInteger
        }

        private inline fun getIntCompact(bigDecimal: BigDecimal): Long {
            return unsafe.getLongVolatile(bigDecimal, intCompactOffset)
        }

        /**
         * powerDecimals[k] is 10^(k+1), so each index below is the wanted exponent minus one.
         */
        private val powerDecimals = arrayOf(10L, 100L, 1000L, 10000L, 100000L, 1000000L, 10000000L, 100000000L, 1000000000L, 10000000000L, 100000000000L, 1000000000000L, 10000000000000L, 100000000000000L, 1000000000000000L)

        /**
         * Scale 0..3 shifted into bits 29 and 30; e.g. scale 2 is 2 shl 29 = 0x40000000.
         * decode(zipInt) reads it back with shr 29.
         */
        private val decimalDotMarks = arrayOf(0x00000000, 0x20000000, 0x40000000, 0x60000000)

        /**
         * These bound the whole value, not its unscaled part, on the slow path of
         * encodeBigDecimal; anything outside throws.
         */
        private val LongMaxValue = BigDecimal(Long.MAX_VALUE)

        private val LongMinValue = BigDecimal(Long.MIN_VALUE)

        /**
         * Largest scale kept; it fits the 4-bit low nibble of the header byte.
         */
        private const val MaxDecimalScale = 15

        // The compact value that marks a BigDecimal as inflated.
        private const val INFLATED = Long.MIN_VALUE

        private fun encodeBigDecimal(value: BigDecimal, ctx: EncodeContext):Int
          {
              val scale = value.scale()
              val intCompact = getIntCompact(value)
              // A negative scale, a scale above 15 or an inflated unscaled value takes the slow
              // path; every other value goes straight to simpleEncodeBigDecimal.
              if (scale < 0 || scale > MaxDecimalScale || intCompact == INFLATED) {
                  if (value <= LongMaxValue && value >= LongMinValue) {
                      val s = if (scale > MaxDecimalScale) {
                          // Example: a scale of 19 is rounded to 15 places, with HALF_UP deciding
                          // the last digit.
                          val s1 = value.setScale(MaxDecimalScale, RoundingMode.HALF_UP)
                          s1
                      } else value
                      val v = s.stripTrailingZeros()
                      var realScale = v.scale()
                      val v2 = if (realScale < 0) {
                          // stripTrailingZeros can give a negative scale, e.g. 1000 becomes 1E+3
                          // with scale -3. Rebuilding from the plain string "1000" brings the
                          // scale back to 0.
                          val v3 = BigDecimal(v.toPlainString())
                          realScale = v3.scale()
                          v3
                      } else v
                      val v2IntCompact = getIntCompact(v2)
                      if (v2IntCompact != INFLATED) {
                          require(realScale in 0..MaxDecimalScale)
                          return simpleEncodeBigDecimal(v2IntCompact, realScale, ctx)
                      } else {
                          val arr = ctx.byteArray
                          // The !! relies on intVal holding the unscaled value whenever intCompact
                          // is INFLATED.
                          val intVal = getIntVal(v2)!!
                          val v4: BigInteger
                          val b0: Int
                          if (intVal >= BigInteger.ZERO) {
                              b0 = 0
                              v4 = intVal
                          } else {
                              b0 = 0x10
                              v4 = intVal.negate()
                          }
                          require(realScale >= 0)
                          // The sign bit 0x10 and the scale share the first byte; the magnitude
                          // follows as 7-bit groups from offset 1.
                          arr[0] = (b0 or realScale).toByte()
                          val pos = BytesTransform.write7BitEncodedBigInteger(v4, arr, 1)
                          // The reported length is never below 3 bytes.
                          ctx.len = if (pos + 1 < 3) 3 else pos + 1
                          return -1
                      }

                  } else {
                      throw Res.getNotSupportedException(Res.ArrayJsonReaderException_8, LongMinValue, LongMaxValue, value)
                  }

              } else {

                  return simpleEncodeBigDecimal(intCompact, scale, ctx)
              }
          }

        /**
         * Tries the packed Int first, then drops the scale digits that RealScale.getLen reports
         * and tries again, and otherwise falls back to the byte form.
         */
        private fun simpleEncodeBigDecimal(intCompact: Long, scale: Int, ctx: EncodeContext):Int
        {

            var v5 = intCompact


            // Example: 12.5 arrives as (125, 1) and packs as 0x20000000 or 125 = 0x2000007D.
            // Negative values never pack.
            if (scale <= 3 && v5 >= 0 && v5 < 0x20000000) {
                return decimalDotMarks[scale] or v5.toInt()

            } else {
                val realScale = RealScale.getLen(v5, scale)
                if (realScale != scale) {
                    // This divides by 10^(scale - realScale); e.g. (1234500, 4) with realScale 2
                    // becomes 12345 at scale 2.
                    v5 /= powerDecimals[scale - realScale - 1]
                    if (realScale <= 3 && v5 >= 0 && v5 < 0x20000000) {
                        return decimalDotMarks[realScale] or v5.toInt()
                    }
                }
                val arr = ctx.byteArray
                val b0: Int
                val v4: Long
                if (v5 >= 0) {
                    b0 = 0
                    v4 = v5
                } else {
                    b0 = 0x10
                    v4 = -v5
                }

                // The byte form stores realScale, so the stored value and its scale stay
                // consistent after the division.
                arr[0] = (b0 or realScale).toByte()
                val pos = BytesTransform.write7BitEncodedLong(v4, arr, 1)
                ctx.len = if (pos + 1 < 3) 3 else pos + 1
                return -1

            }
        }

        private fun encodeString(value: String, ctx: EncodeContext):Int
        {

            // Kotlin's toByteArray defaults to UTF-8, which matches the charset decode uses.
            val arrValues = value.toByteArray()
            val arrValuesLen = arrValues.size
            val strLen = arrValuesLen + 1
            // The requested size covers the header byte plus the payload.
            val arr = ctx.getByteArray(strLen)
            System.arraycopy(arrValues, 0, arr, 1, arrValuesLen)
            arr[0] = when (arrValuesLen) {
                0 -> 0x30
                1 -> 0x31
                else -> 0x32
            }
            ctx.len = if (strLen < 3) 3 else strLen
            return -1

        }

        private fun encodeBool(value: Boolean, ctx: EncodeContext):Int
        {
            val arr = ctx.byteArray
            arr[0] = 0x20.toByte()
            if (value)
                arr[1] = 1
            else arr[1] = 10
            ctx.len = 3
            return -1
        }

        /**
         * A Decimal6f always has six decimal places, so its unscaled value is the number times
         * 10^6.
         */
        private fun encodeDecimal(value: Decimal6f, ctx: EncodeContext):Int
          {
              val v = value.unscaledValue()


              var v5 = v
              val realScale = RealScale.getLenAs6Scale(v5);
              if (v5 >= 0 && realScale <= 3) {

                  // powerDecimals[5 - realScale] is 10^(6 - realScale). For example, 12.5 is
                  // unscaled 12500000; with realScale 1 this gives 125, which packs as 0x2000007D.
                  val v2 = v5 / powerDecimals[5 - realScale]

                  if (v2 >= 0 && v2 < 0x20000000) {
                      return decimalDotMarks[realScale] or v2.toInt()
                  }
              }


              val arr = ctx.byteArray
              val b0: Int
              val v4: Long
              if (v5 >= 0) {
                  b0 = 0
                  v4 = v5
              } else {
                  b0 = 0x10
                  v4 = when (v5) {
                      // The magnitude of Long.MIN_VALUE cannot be negated in a Long, so it is
                      // stored as a negative zero. decodeDecimal maps that back to Long.MIN_VALUE.
                      Long.MIN_VALUE -> 0
                      else -> -v5
                  }

              }

              require(realScale in 0..6)
              arr[0] = (b0 or realScale).toByte()
              // realScale 6 keeps every digit; smaller scales drop the last 6 - realScale digits
              // before writing.
              val v6 = when (realScale) {
                  6 -> v4
                  else -> v4 / powerDecimals[5 - realScale]
              }

              val pos = BytesTransform.write7BitEncodedLong(v6, arr, 1)
              ctx.len = if (pos + 1 < 3) 3 else pos + 1;
              return -1
          }

        private fun encodeUUID(value: UUID, ctx: EncodeContext):Int
        {
            val arr = ctx.byteArray
            arr[0] = 0x40.toByte()
            // Writes the most and least significant halves big-endian at offsets 1 and 9, 17 bytes
            // in all; decodeUUID reads the same offsets.
            Bits.putLongB(value.mostSignificantBits, arr, 1)
            Bits.putLongB(value.leastSignificantBits, arr, 9)
            ctx.len = 17
            return -1
        }

        private fun encodeByteArray(value: ByteArray, ctx: EncodeContext):Int
        {
            // The 3-byte header is tag 0x70 followed by data-type flag 1 as a big-endian short,
            // which decodeByteArray maps back to a plain copy.
            var headArray = ctx.createStream(value.size + 3)
            headArray.write(byteArrayOf(0x70, 0, 1))
            headArray.write(value)
            return -1
        }

        private fun encodeStream(value: IBoxedOutputStream, ctx: EncodeContext):Int
        {
            var len = value.minCapacity + 3
            var headArray = ctx.createStream(len)
            value.let {

                val datatype = value.dataTypeFlag.toInt()

                // Uses the same header layout as encodeByteArray, but takes the flag from the
                // stream. decodeByteArray only handles flags 1 and 2.
                headArray.write(byteArrayOf(0x70, (datatype ushr 8).toByte(), (datatype and 0xFF).toByte()))
                value.write(headArray)
            }
            return -1
        }

        private fun encodeLong(value: Long, ctx: EncodeContext):Int
        {
            // Uses the same packing rule as encodeInt with scale 0, so a small Long decodes as an
            // Int.
            if (value >= 0 && value < 0x20000000) {
                return value.toInt()
            }
            val arr = ctx.byteArray
            val b0: Int
            val v4: Long
            if (value >= 0) {
                b0 = 0
                v4 = value
            } else {
                b0 = 0x10
                v4 = when (value) {
                    Long.MIN_VALUE -> 0
                    else -> -value
                }

            }
            arr[0] = b0.toByte()
            val pos = BytesTransform.write7BitEncodedLong(v4, arr, 1)
            ctx.len = if (pos + 1 < 3) 3 else pos + 1
            return -1


        }

        private fun encodeInt(value: Int, ctx: EncodeContext):Int
        {
            if (value >= 0 && value < 0x20000000) {
                return value
            }
            val arr = ctx.byteArray
            val b0: Int
            val v4: Long
            if (value >= 0) {
                b0 = 0
                v4 = value.toLong()
            } else {
                b0 = 0x10
                v4 = when (value) {
                    // Both branches widen before negating, so Int.MIN_VALUE gives 2147483648
                    // without overflow.
                    Int.MIN_VALUE -> -value.toLong()
                    else -> -value.toLong()
                }

            }
            arr[0] = b0.toByte()
            val pos = BytesTransform.write7BitEncodedLong(v4, arr, 1)
            ctx.len = if (pos + 1 < 3) 3 else pos + 1
            return -1


        }

        private fun decodeDecimal(byteArray: ByteArray, firstByte: Int, sign: Boolean):Any
        {
            // A negative result selects the wide form produced by write7BitEncodedBigInteger.
            var uValue = BytesTransform.Read7BitEncodedLong(byteArray, 1)
            if (uValue >= 0) {
                val realValue = when (sign) {
                    true -> when (uValue)
                    {
                        // Signed zero stands for Long.MIN_VALUE, matching encodeLong and
                        // encodeDecimal.
                        0L -> Long.MIN_VALUE
                        else -> -uValue
                    }
                    else -> uValue
                }
                var dotLen: Int = firstByte and 0xf
                // Scale 0 gives an Int when the value fits and a Long otherwise. Scales 1..6 give
                // a Decimal6f when it fits and a BigDecimal otherwise. Scales 7..15 always give a
                // BigDecimal.
                return when (dotLen) {
                    0 -> when (realValue) {
                        in Int.MIN_VALUE..Int.MAX_VALUE -> realValue.toInt()
                        else -> realValue
                    }
                    in 1..6 -> when (val decimal = tryConvertToDecimal(realValue, dotLen)) {
                        null -> BigDecimal.valueOf(realValue, dotLen)
                        else -> decimal
                    }
                    else -> BigDecimal.valueOf(realValue, dotLen)
                }


            } else {
                // The low 63 bits come from the first value. The rest comes from a second 7-bit
                // value at offset 10, just after nine 7-bit groups (63 bits) that start at offset
                // 1.
                val firstUnScaleVal = BigInteger.valueOf(uValue and 0x7FFFFFFFFFFFFFFFL)
                val nextUnScaleVal = BigInteger.valueOf(BytesTransform.Read7BitEncodedLong(byteArray, 10)).shiftLeft(63)
                var realUnScaleVal = firstUnScaleVal.or(nextUnScaleVal)
                realUnScaleVal = when (sign) {
                    true -> realUnScaleVal.negate()
                    else -> realUnScaleVal
                }

                var dotLen: Int = firstByte and 0xf
                return BigDecimal(realUnScaleVal, dotLen)
            }
        }

        /**
         * Each bound is Long.MAX_VALUE or Long.MIN_VALUE divided by 10^(6 - dotLen), so rescaling
         * to six places cannot overflow. For example, dotLen 1 multiplies by 10^5, and
         * 92233720368547 × 10^5 still fits in a Long.
         */
        private fun tryConvertToDecimal(uValue: Long, dotLen: Int): Decimal6f? {
            val canConvert = when (dotLen) {
                1 -> uValue in -92233720368547L until 92233720368548L
                2 -> uValue in -922337203685477L until 922337203685478L
                3 -> uValue in -9223372036854775L until 9223372036854776L
                4 -> uValue in -92233720368547758L until 92233720368547759L
                5 -> uValue in -922337203685477580L until 922337203685477581L
                6 -> true
                else -> true
            }
            return when (canConvert) {
                false -> null
                else -> Decimal6f.valueOfUnscaled(uValue, dotLen)
            }
        }

        private fun decodeUUID(bytes:ByteArray):UUID
        {
            val mostSigBits = Bits.getLongB(bytes, 1);
            val leastSigBits = Bits.getLongB(bytes, 9);
            return UUID(mostSigBits, leastSigBits)
        }

   private fun decodeByteArray(byteArray: ByteArray, bytesSize: Int):Any
   {
       // Reads the big-endian 16-bit type flag that encodeByteArray or encodeStream wrote after
       // the 0x70 tag.
       val dataTypeFlags = (byteArray[1].toInt() shl 8) + (byteArray[2].toInt())
       return when(dataTypeFlags)
       {
           1->byteArray.copyOfRange(3, bytesSize)
           2->
           {
               // Flag 2 reads the payload after the 3-byte header back as an IntArray.
               val valueStream = IntArrayInputStream(ByteArrayInputStream(byteArray, 3, bytesSize))
               valueStream.toIntArray()
           }
           else->throw NotSupportedException("decode in heap error,not supported flag:$dataTypeFlags")

       }
   }
    }
}
