/*
 * Starts a division in the multiply/divide unit. Decode only steps the program counter by four.
 * Execute reads the rs and rt values from the execute-stage copies, as regUse requires, and hands
 * them to the unit with Operation.DIV. No stage names a destination register.
 */
package instructions

import core.FlipFlop
import parts.DataPath
import parts.DataPath.Stage
import parts.DataPath.Stage._
import parts.MultDivUnit.Operation
import pipeline.RegInfo._
import utils.Bin32
import utils.Bin32.stringToBin32String

class Div(val rs: Int, val rt: Int) extends Instruction with Instruction.MDURel {
  override val regUse = RegUseInfo(rs -> E, rt -> E)
  override def exec(stage: Stage.Value): DataPath => (Int, RegDstInfo) = stage match {
    case D => { dp =>
      dp.programCounter <-- FlipFlop.flipFlopToValue(dp.programCounter) + 4
      (0, RegDstInfo.NO_DST)
    }
    case E => { dp =>
      // The operands go to the unit as an (rs, rt) pair, with rs first.
      dp.multDivUnit.start(
          (FlipFlop.flipFlopToValue(dp.stage(E).registers(rs)),
           FlipFlop.flipFlopToValue(dp.stage(E).registers(rt))),
           Operation.DIV)
      (0, RegDstInfo.NO_DST)
    }
    case M => { dp => (0, RegDstInfo.NO_DST) }
    case W => { dp => (0, RegDstInfo.NO_DST) }
  }
  
  override def display: String = {
    "div $%s, $%s".format(rs, rt)
  }
}

object Div extends Parsable {
  /**
   * The code is opcode 000000, then rs, rt, ten zero bits and function code 011010; anything else
   * gives None.
   */
  private val pattern = "000000(.{5})(.{5})0000000000011010".r
  
  def parse(code: Int): Option[Instruction] = {
    Bin32.stringify(code) match {
      case pattern(rs, rt) => Some(new Div(rs.U, rt.U))
      case _ => None
    }
  }
}
