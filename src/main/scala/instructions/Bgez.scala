/*
 * Decodes and runs a branch taken when register rs holds zero or more. parse matches the word's
 * 32-character binary text against a fixed layout, with a signed 16-bit offset. exec settles the
 * branch in stage D by writing the program counter, and stages E, M and W do nothing.
 */
package instructions

import core.FlipFlop._
import instructions.Instruction.{Branch, ExecUnit}
import parts.DataPath
import parts.DataPath.Stage
import pipeline.RegInfo.{RegDstInfo, RegUseInfo}
import utils.Bin32
import utils.Bin32.stringToBin32String

class Bgez(val rs: Int, val offset: Int) extends Instruction with Branch {
  /**
   * Declares that rs must be read by stage D, where the branch compares it.
   */
  override val regUse: RegUseInfo = RegUseInfo(rs -> Stage.D)

  override def exec(stage: DataPath.Stage.Value): ExecUnit = stage match {
    case Stage.D =>
      (dp: DataPath) => {
        if (dp.stage(Stage.D).registers(rs) >= 0)
          // The offset counts words, so an offset of -2 moves the program counter back 8 bytes.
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

  override def display: String = "bgez $%s, %s".format(rs, offset)
}

object Bgez extends Parsable {
  private val pattern = """000001(.{5})00001(.{16})""".r

  override def parse(code: Int): Option[Instruction] = Bin32.stringify(code) match {
    case pattern(rs, offset) => Some(new Bgez(rs.U, offset.S))
    case _ => None
  }
}
