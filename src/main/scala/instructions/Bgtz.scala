/*
 * Decodes and runs a branch taken only when register rs is strictly positive. parse matches the
 * word's binary text against a fixed layout, with a signed 16-bit offset. exec writes the program
 * counter in stage D, and stages E, M and W return no destination register.
 */
package instructions

import core.FlipFlop._
import instructions.Instruction.{Branch, ExecUnit}
import parts.DataPath
import parts.DataPath.Stage
import pipeline.RegInfo.{RegDstInfo, RegUseInfo}
import utils.Bin32
import utils.Bin32.stringToBin32String

class Bgtz(val rs: Int, val offset: Int) extends Instruction with Branch {
  override val regUse: RegUseInfo = RegUseInfo(rs -> Stage.D)

  override def exec(stage: DataPath.Stage.Value): ExecUnit = stage match {
    case Stage.D =>
      (dp: DataPath) => {
        // A value of exactly 0 is not taken and advances by 4, unlike bgez.
        if (dp.stage(Stage.D).registers(rs) > 0)
          dp.programCounter <-- dp.programCounter + (offset << 2)
        else
          dp.programCounter <-- dp.programCounter + 4

        (0, RegDstInfo.NO_DST)
      }

    case Stage.E | Stage.M | Stage.W =>
      (_: DataPath) => {
        (0, RegDstInfo.NO_DST)
      }
  }

  override def display: String = "bgtz $%s, %s".format(rs, offset)
}

object Bgtz extends Parsable {
  /**
   * The 5-bit field after rs must be all zeros for the word to match.
   */
  private val pattern = """000111(.{5})00000(.{16})""".r

  override def parse(code: Int): Option[Instruction] = Bin32.stringify(code) match {
    case pattern(rs, offset) => Some(new Bgtz(rs.U, offset.S))
    case _ => None
  }
}
