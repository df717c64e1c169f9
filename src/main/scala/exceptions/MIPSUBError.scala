/*
 * Error for undefined-behaviour cases, named by an ErrCode value; toString shows the name padded
 * to eight characters, plus the id.
 */
package exceptions

class MIPSUBError(val errCode: MIPSUBError.ErrCode.Value) extends Exception {
  override def toString: String = f"MIPS-UB-Error::${errCode.toString}%8s<ErrCode=${errCode.id}%s>"
}

object MIPSUBError {
  object ErrCode extends Enumeration {
    val DivZero: ErrCode.Value = Value(0)
    val JalrSame: ErrCode.Value = Value(1)
    val DoubleDelay: ErrCode.Value = Value(2)
  }
}
