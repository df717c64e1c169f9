package utils

import scala.annotation.tailrec
import scala.language.implicitConversions

/**
  * Binary integer of 32 bits
  */
object Bin32 {

  /**
    * Convert a binary String to Bin32 string
    *
    * Throw a @see java.lang.IllegalArgumentException if given String is not binary
    * @param s binary digit string
    * @return Bin32String type then
    */
  implicit def stringToBin32String(s: String): Bin32String = new Bin32String(s)

  /**
    * A binary String
    * @param s construct parameter
    */
  class Bin32String(val s: String)  {

    require(s.forall(i => i == '0' || i == '1'))

    /**
      * Convert to integer, treat is as an signed integer.
      */
    def S: Int = toSignedInt(s)

    /**
      * Convert to integer, treat is as an unsigned integer.
      */
    def U: Int = toUnsignedInt(s)

  }

  /**
    * Convert to a length-32 binary string
    * @param s binary string
    */
  def toUnsigned32BitsString(s: String): String = {
    var _s = s
    // Left-pads with zeros; strings of 32 or more digits are returned unchanged.
    while (_s.length < 32)
      _s = '0' + _s
    _s
  }

  /**
    * Parse a binary string(unsigned) to integer(which can be negative)
    */
  def toUnsignedInt(s: String): Int = Integer.parseUnsignedInt(toUnsigned32BitsString(s), 2)

  /**
    * Parse a binary string(signed) to integer(which can be negative)
    */
  def toSignedInt(s: String): Int = s.head match
  {
    // A leading '1' means negative: invert every bit, parse, then negate minus one, e.g. "110" ->
    // "001" = 1 -> -(1 + 1) = -2. An empty string throws here from s.head.
    case '1' => -(toUnsignedInt(s.map {
      case '0' => '1'
      case '1' => '0'
    }) + 1)
    case _ => toUnsignedInt(s)
  }

  /**
    * Turn an integer into a 32 bits binary string.
    * @param code integer to be Stringified.
    */
  def stringify(code: Int): String =
    toUnsigned32BitsString(code.toBinaryString)

  /**
    * Extended a small integer into an 32-bits integer
    *
    * behavior is not defined when (x >= (1 << width))
    *
    * @param x the small integer
    * @param width width presented for the small integer
    */
  def signedExtend(x: Int, width: Int): Int =
    (x << (32 - width)) >> (32 - width)

  /**
    * x, y 是互为相反数？
    * @param x num1
    * @param y num2
    * @return if x == -y
    */
  def opposite(x: Int, y: Int): Boolean = {
    // Widening to Long keeps the sum from wrapping, so Int.MinValue and Int.MinValue (Int sum 0)
    // are not treated as opposites.
    x.toLong + y.toLong == 0L
  }

  /**
    * 循环右移
    * @param num 32-bit integer.
    */
  @tailrec
  def cycleRightShift(num: Int, shift: Int): Int = shift & 0x1f match {
    case 0 => num
    case x if x > 0 => cycleRightShift((num >>> 1) | ((num & 1) << 31), x - 1)
    case x if x < 0 => throw new IllegalArgumentException
  }

  /**
    * 循环左移
    * @param num 32-bit integer.
    */
  @tailrec
  def cycleLeftShift(num: Int, shift: Int): Int = shift & 0x1f match {
    case 0 => num
    case x if x > 0 => cycleLeftShift((num << 1) | ((num & 0x80000000) >>> 31), x - 1)
    case x if x < 0 => throw new IllegalArgumentException
  }

}
