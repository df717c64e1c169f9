/*
 * Models the register-to-register AND instruction in a staged pipeline. parse matches a word's
 * binary string and builds an And, whose exec returns a per-stage function over the DataPath
 * yielding a value and destination info. Decode advances the PC by 4, execute computes the AND,
 * and memory and writeback pass the stage's stored result along.
 */
package instructions

import parts.DataPath
import parts.DataPath.Stage
import pipeline.RegInfo.{RegDstInfo, RegUseInfo}
import utils.Bin32
import utils.Bin32.stringToBin32String

class And(val rd: Int, val rs: Int, val rt: Int) extends Instruction {
  import core.FlipFlop.flipFlopToValue

  /**
   * Neither source register is needed before execute, since decode does no arithmetic with them.
   */
  override val regUse = RegUseInfo(rs -> Stage.E, rt -> Stage.E)

  override def exec(stage: Stage.Value): DataPath => (Int, RegDstInfo) = stage match {
    case Stage.D => dp => {
      dp.programCounter <-- dp.programCounter + 4
      (0, RegDstInfo(rd -> Stage.M))
    }
    case Stage.E => dp => {
      val op1 = dp.stage(Stage.E).registers(rs): Int
      val op2 = dp.stage(Stage.E).registers(rt): Int
      (op1 & op2, RegDstInfo(rd -> Stage.M))
    }
    case Stage.M => dp => (dp.stage(Stage.M).result, RegDstInfo(rd -> Stage.M))
    case Stage.W => dp => (dp.stage(Stage.W).result, RegDstInfo(rd -> Stage.M))
  }

  override def display = "and $%s, $%s, $%s".format(rd, rs, rt)
}

object And extends Parsable {
  private val pattern = "000000(.{5})(.{5})(.{5})00000100100".r
  override def parse(code: Int): Option[Instruction] = Bin32.stringify(code) match {
    // The word holds the fields in rs, rt, rd order, but the constructor takes rd first.
    case pattern(rs, rt, rd) => Some(new And(rd.U, rs.U, rt.U))
    case _ => None
  }
}
