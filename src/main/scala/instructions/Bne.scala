/*
 * Decides a branch in the decode stage by comparing the decode-stage entries for rs and rt. If
 * they differ, the program counter moves by offset words; otherwise it moves by four bytes. Both
 * registers are needed by D, as regUse states, and no stage names a destination register.
 */
package instructions

import core.FlipFlop
import parts.DataPath
import parts.DataPath.Stage
import parts.DataPath.Stage._
import pipeline.RegInfo._
import utils.Bin32
import utils.Bin32.stringToBin32String

class Bne(val rs: Int, val rt: Int, val offset: Int) extends Instruction with Instruction.Branch {
  override val regUse = RegUseInfo(rs -> D, rt -> D)
  override def exec(stage: Stage.Value): DataPath => (Int, RegDstInfo) = stage match {
    case D => { dp =>
      if (dp.stage(D).registers(rs) != dp.stage(D).registers(rt)) {
        // With an offset of 2 the counter advances 8 bytes, and a negative offset branches
        // backwards.
        dp.programCounter <-- FlipFlop.flipFlopToValue(dp.programCounter) + (offset << 2)
      } else {
        dp.programCounter <-- FlipFlop.flipFlopToValue(dp.programCounter) + 4
      }
      (0, RegDstInfo.NO_DST)
    }
    case E => { dp => (0, RegDstInfo.NO_DST) }
    case M => { dp => (0, RegDstInfo.NO_DST) }
    case W => { dp => (0, RegDstInfo.NO_DST) }
  }
  
  override def display: String = {
    "bne $%s, $%s, %s".format(rs, rt, offset)
  }
}

object Bne extends Parsable {
  /**
   * The code is opcode 000101 followed by rs, rt and a 16-bit offset; any other code gives None.
   */
  private val pattern = "000101(.{5})(.{5})(.{16})".r
  
  def parse(code: Int): Option[Instruction] = {
    Bin32.stringify(code) match {
      case pattern(rs, rt, offset) => Some(new Bne(rs.U, rt.U, offset.S))
      case _ => None
    }
  }
}
