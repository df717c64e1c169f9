/*
 * Models andi, which ANDs register rs with a 16-bit immediate and names rt as its destination in
 * every stage. parse accepts opcode 001100. In exec, decode moves the PC by 4, execute does the
 * AND, and the later stages forward the stored result.
 */
package instructions

import parts.DataPath
import parts.DataPath.Stage
import pipeline.RegInfo.{RegDstInfo, RegUseInfo}
import utils.Bin32
import utils.Bin32.stringToBin32String

class Andi(val rt: Int, val rs: Int, val imm: Int) extends Instruction {
  import core.FlipFlop.flipFlopToValue

  override val regUse = RegUseInfo(rs -> Stage.E)
  override def exec(stage: Stage.Value): DataPath => (Int, RegDstInfo) = stage match {
    case Stage.D => dp => {
      dp.programCounter <-- dp.programCounter + 4
      (0, RegDstInfo(rt -> Stage.M))
    }
    case Stage.E => dp => {
      val op1 = dp.stage(Stage.E).registers(rs): Int
      (op1 & imm, RegDstInfo(rt -> Stage.M))
    }
    case Stage.M => dp => (dp.stage(Stage.M).result, RegDstInfo(rt -> Stage.M))
    case Stage.W => dp => (dp.stage(Stage.W).result, RegDstInfo(rt -> Stage.M))
  }

  /**
   * The immediate prints as hex padded to at least four digits.
   */
  override def display = "andi $%s, $%s, 0x%04x".format(rt, rs, imm)
}

object Andi extends Parsable {
  private val pattern = "001100(.{5})(.{5})(.{16})".r
  override def parse(code: Int): Option[Instruction] = Bin32.stringify(code) match {
    case pattern(rs, rt, imm) => Some(new Andi(rt.U, rs.U, imm.U))
    case _ => None
  }
}
