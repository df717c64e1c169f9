/*
 * Checked Int addition and subtraction: ExactInt's +? and -? rethrow the ArithmeticException from
 * Math as OverflowException, and implicit conversions let Int values flow in and out.
 */
package utils

import scala.language.implicitConversions

object OverflowDetector {

  class OverflowException extends Exception

  class ExactInt(val int_ : Int) {

    @throws[OverflowException]
    def +?(e: ExactInt): ExactInt = try
      // The Int result becomes an ExactInt through intToExactInt, so Int.MaxValue +? 1 throws
      // OverflowException.
      Math.addExact(int_, e.int_)
    catch {
      case _: ArithmeticException =>
        throw new OverflowException
    }

    @throws[OverflowException]
    def -?(e: ExactInt): ExactInt = try
      Math.subtractExact(int_, e.int_)
    catch {
      case _: ArithmeticException =>
        throw new OverflowException
    }

  }

  /**
   * Lets plain Int operands use +? and -? directly.
   */
  implicit def intToExactInt(i: Int): ExactInt = new ExactInt(i)

  implicit def exactIntToInt(e: ExactInt): Int = e.int_

}
