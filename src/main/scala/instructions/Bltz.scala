/*
 * Decides a branch wholly in the decode stage. If register rs holds a negative value, the program
 * counter moves by offset words; otherwise it moves by four bytes. The later stages do nothing and
 * write no register. The companion object builds the instruction from a 32-bit code.
 */
package instructions

import core.FlipFlop
import parts.DataPath
import parts.DataPath.Stage
import parts.DataPath.Stage._
import pipeline.RegInfo._
import utils.Bin32
import utils.Bin32.stringToBin32String

class Bltz(val rs: Int, val offset: Int) extends Instruction with Instruction.Branch {
  override val regUse = RegUseInfo(rs -> D)
  override def exec(stage: Stage.Value): DataPath => (Int, RegDstInfo) = stage match {
    case D => { dp =>
      if (FlipFlop.flipFlopToValue(dp.stage(D).registers(rs)) < 0) {
        // Offset counts words, so an offset of -3 moves the counter back 12 bytes.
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
    "bltz $%s, %s".format(rs, offset)
  }
}

object Bltz extends Parsable {
  /**
   * The bits must read 000001, then five rs bits, then 00000, then the 16-bit offset; any other
   * code parses to None.
   */
  private val pattern = "000001(.{5})00000(.{16})".r
  
  def parse(code: Int): Option[Instruction] = {
    Bin32.stringify(code) match {
      case pattern(rs, offset) => Some(new Bltz(rs.U, offset.S))
      case _ => None
    }
  }
}
