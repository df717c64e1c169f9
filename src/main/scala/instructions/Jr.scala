/*
 * Models a register-indirect jump. The companion's parse recognises the 32-bit word and captures
 * the rs field. In stage D, exec copies rs into the program counter, and the later stages do
 * nothing. The instruction reads rs in stage D, so it declares that use in regUse.
 */
package instructions

import instructions.Instruction.Branch
import parts.DataPath
import parts.DataPath.Stage
import pipeline.RegInfo.{RegDstInfo, RegUseInfo}
import utils.Bin32
import utils.Bin32.stringToBin32String

import scala.util.matching.Regex

class Jr(val rs: Int) extends Instruction with Branch {
  override val regUse: RegUseInfo = RegUseInfo(
    rs -> Stage.D
  )

  override def exec(stage: Stage.Value): DataPath => (Int, RegDstInfo) = stage match {
    case Stage.D => dp => {
      // The target is read from rs in stage D; nothing is written back, hence NO_DST in every
      // stage.
      dp.programCounter <-- dp.stage(Stage.D).registers(rs)
      (0, RegDstInfo.NO_DST)
    }
    case Stage.E | Stage.M | Stage.W =>
      _ => (0, RegDstInfo.NO_DST)
  }

  override def display: String =
    "jr $%s".format(rs)
}

object Jr extends Parsable {
  /**
   * Six fixed bits, five captured rs bits, then twenty-one fixed bits, for 32 in all.
   */
  private val pattern: Regex = """000000(.{5})000000000000000001000""".r

  /**
   * Any word that doesn't match the fixed bits gives None.
   */
  override def parse(code: Int): Option[Instruction] = Bin32.stringify(code) match {
    case pattern(rs) =>
      Some(new Jr(rs.U))
    case _ =>
      None
  }
}
