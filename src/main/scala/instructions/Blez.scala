/*
 * Decodes and runs a branch taken when register rs holds zero or less. parse reads the signed
 * 16-bit offset out of the word's binary text. exec decides the branch in stage D by comparing rs
 * and writing the program counter, and stages E, M and W do nothing.
 */
package instructions

import core.FlipFlop._
import instructions.Instruction.{Branch, ExecUnit}
import parts.DataPath
import parts.DataPath.Stage
import pipeline.RegInfo.{RegDstInfo, RegUseInfo}
import utils.Bin32
import utils.Bin32.stringToBin32String

class Blez(val rs: Int, val offset: Int) extends Instruction with Branch {
  override val regUse: RegUseInfo = RegUseInfo(rs -> Stage.D)

  override def exec(stage: DataPath.Stage.Value): ExecUnit = stage match {
    case Stage.D =>
      (dp: DataPath) => {
        // Both 0 and negative values take the branch, so an offset of 3 adds 12 bytes.
        if (dp.stage(Stage.D).registers(rs) <= 0)
          dp.programCounter <-- dp.programCounter + (offset << 2)
        else
          // A positive value falls through to the next word, 4 bytes on.
          dp.programCounter <-- dp.programCounter + 4

        (0, RegDstInfo.NO_DST)
      }

    case Stage.E | Stage.M | Stage.W =>
      (_: DataPath) => {
        (0, RegDstInfo.NO_DST)
      }
  }

  override def display: String = "blez $%s, %s".format(rs, offset)
}

object Blez extends Parsable {
  private val pattern = """000110(.{5})00000(.{16})""".r

  override def parse(code: Int): Option[Instruction] = Bin32.stringify(code) match {
    case pattern(rs, offset) => Some(new Blez(rs.U, offset.S))
    case _ => None
  }
}
