/*
 * Defines an exception carrying an enumerated code, whose text shows both the code's name and its
 * numeric id.
 */
package exceptions

class MIPSUnrealizableError(val urrCode: MIPSUnrealizableError.UrrCode.Value) extends Exception {
  /**
   * %8s only pads, never truncates: "MIPS-Unrealizable::MultipleDest<UrrCode=0>".
   */
  override def toString: String = f"MIPS-Unrealizable::${urrCode.toString}%8s<UrrCode=${urrCode.id}%s>"
}

object MIPSUnrealizableError {
  object UrrCode extends Enumeration {
    /**
     * Explicit ids fix the number printed after UrrCode= for each code.
     */
    val MultipleDest: UrrCode.Value = Value(0)
    val DuplicatedCode: UrrCode.Value = Value(1)
  }
}
