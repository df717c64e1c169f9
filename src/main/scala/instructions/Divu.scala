/*
 * Models the unsigned divide: parse accepts only codes with opcode zero and function bits 011011,
 * then exec acts per stage, advancing the program counter in decode and passing both operands to
 * the multiply-divide unit in execute.
 */
package instructions

import core.FlipFlop.flipFlopToValue
import instructions.Instruction.MDURel
import parts.DataPath.Stage
import parts.{DataPath, MultDivUnit}
import pipeline.RegInfo.{RegDstInfo, RegUseInfo}
import utils.Bin32._

class Divu(val rs: Int, val rt: Int) extends Instruction with MDURel {
  /**
   * Both operands are needed only by execute, when they reach the divider.
   */
  override val regUse: RegUseInfo = RegUseInfo(rs -> Stage.E, rt -> Stage.E)

  override def exec(stage: Stage.Value): DataPath => (Int, RegDstInfo) = {
    stage match {
      case Stage.E => (dp) => {
        // Returns no destination register.
        dp.multDivUnit.start((dp.stage(Stage.E).registers(rs), dp.stage(Stage.E).registers(rt)), MultDivUnit.Operation.DIVU)
        (0, RegDstInfo.NO_DST)
      }
      case Stage.D => (dp) => { dp.programCounter <-- (dp.programCounter + 4); (0, RegDstInfo.NO_DST) }
      case Stage.M | Stage.W => (_) => (0, RegDstInfo.NO_DST)
    }
  }

  override def display: String = f"divu $$$rs, $$$rt"
}

object Divu extends Parsable {
  private val pattern = "000000(.{5})(.{5})0000000000011011".r
  override def parse(code: Int): Option[Instruction] = {
    stringify(code) match {
      case pattern(rs, rt) => Some(new Divu(rs.U, rt.U))
      case _ => None
    }
  }
}
