/*
 * Models the MIPS subu instruction, which follows the same stage behaviour as sub but uses plain
 * Int subtraction with no overflow exception. Decoding matches the same R-type layout with a
 * different funct field.
 */
package instructions

import parts.DataPath.Stage
import core.FlipFlop.flipFlopToValue
import parts.DataPath
import pipeline.RegInfo._
import utils.Bin32
import utils.Bin32.stringToBin32String

class Subu(val rd: Int, val rs: Int, val rt: Int) extends Instruction{
  override val regUse = RegUseInfo(rs -> Stage.E, rt -> Stage.E)

  override def exec(stage: Stage.Value): DataPath => (Int, RegDstInfo) = stage match {
    case Stage.D => dp =>
      dp.programCounter <-- dp.programCounter + 4
      (0, RegDstInfo(rd -> Stage.M))
    case Stage.E => dp =>
      val op1: Int = dp.stage(Stage.E).registers(rs)
      val op2: Int = dp.stage(Stage.E).registers(rt)
      (op1 - op2, RegDstInfo(rd -> Stage.M))
    case Stage.M => dp =>
      (dp.stage(Stage.M).result: Int, RegDstInfo(rd -> Stage.M))
    case Stage.W => dp =>
      (dp.stage(Stage.W).result: Int, RegDstInfo(rd -> Stage.M))
  }

  override def display: String = "subu $%s, $%s, $%s".format(rd, rs, rt)
}

object Subu extends Parsable{
  /**
   * Differs from the sub pattern only in the last funct bit (100011).
   */
  private val pattern = """000000(.{5})(.{5})(.{5})00000100011""".r

  override def parse(code: Int): Option[Instruction] = {
    Bin32.stringify(code) match {
      case null => None
      // The constructor takes rd first, so the regex captures rs, rt and rd are passed reordered.
      case pattern(rs, rt, rd) => Some(new Subu(rd.U, rs.U, rt.U))
      case _ => None
    }
  }
}
