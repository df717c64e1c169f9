/*
 * Models the MIPS register XOR and decodes it from a 32-bit code; execute computes the result, and
 * memory and write-back pass that stored result along.
 */
package instructions

import core.FlipFlop._
import parts.DataPath.Stage
import parts._
import pipeline.RegInfo.{RegDstInfo, RegUseInfo}
import utils.Bin32
import utils.Bin32.stringToBin32String

/**
  * xor rd, rs, rt
  * eXclusive OR
  */
class Xor(val rd: Int, val rs: Int, val rt: Int) extends Instruction {
  override val regUse = RegUseInfo(rs -> Stage.E, rt -> Stage.E)

  override def exec(stage: Stage.Value) =
    stage match {
      case Stage.D => dp => {
        dp.programCounter <-- dp.programCounter + 4

        (0, RegDstInfo(rd -> Stage.M))
      }
      // Both source registers are read from the execute-stage copy, matching the Stage.E entries
      // in regUse.
      case Stage.E => dp => (dp.stage(Stage.E).registers(rs) ^ dp.stage(Stage.E).registers(rt), RegDstInfo(rd -> Stage.M))
      case Stage.M => dp => (dp.stage(Stage.M).result, RegDstInfo(rd -> Stage.M))
      case Stage.W => dp => (dp.stage(Stage.W).result, RegDstInfo(rd -> Stage.M))
    }

  override def display: String = "xor $%s, $%s, $%s".format(rd, rs, rt)
}

object Xor extends Parsable {
  /**
   * The shift field must be zeros and the function bits 100110; the encoding orders rs, rt, rd,
   * which parse reorders for the constructor.
   */
  private val pattern = "000000(.{5})(.{5})(.{5})00000100110".r

  override def parse(code: Int) = Bin32.stringify(code) match {
    case pattern(rs, rt, rd) =>
      Some(new Xor(rd.U, rs.U, rt.U))
    case _ => None
  }
}
