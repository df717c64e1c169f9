/*
 * MIPS exception carrying a cause code whose ids are the numeric exception codes; toString pads
 * the name to eight characters and the id to two digits.
 */
package exceptions

import exceptions.MIPSException.ExcCode

class MIPSException(val excCode: ExcCode.Value) extends Exception {
  override def toString: String = f"MIPS-Exception::${excCode.toString}%8s<ExcCode=${excCode.id}%2d>"
}

object MIPSException {
  def apply(excCode: ExcCode.Value): MIPSException = new MIPSException(excCode)

  /**
   * Ids are explicit and not contiguous (6, 7, 9 and 11 are absent), so take the numeric code from
   * id, not from position in the enumeration.
   */
  object ExcCode extends Enumeration {
    val Int: ExcCode.Value = Value(0) // 中断
    val Mod: ExcCode.Value = Value(1) // TLB重写异常
    val TLBL: ExcCode.Value = Value(2) // TLB缺失（Load指令或取指令）
    val TLBS: ExcCode.Value = Value(3) // TLB缺失（Store指令）
    val AdEL: ExcCode.Value = Value(4) // 读异常（地址错例外）
    val AdES: ExcCode.Value = Value(5) // 写异常（地址错例外）
    val Syscall: ExcCode.Value = Value(8) // 系统调用
    val RI: ExcCode.Value = Value(10) // 保留指令
    val Ov: ExcCode.Value = Value(12) // 算术溢出
  }
}
