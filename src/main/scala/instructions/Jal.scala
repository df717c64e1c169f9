/*
 * Decodes a jump-and-link word whose top six bits are 000011 and executes it in the pipeline. In
 * stage D it redirects the program counter and reports `programCounter + 4` as the value bound for
 * register 31, ready from stage E. Stages E, M and W re-report the stored stage result.
 */
package instructions

import instructions.Instruction.Branch
import parts.DataPath
import parts.DataPath.Stage
import pipeline.RegInfo._
import utils.Bin32
import utils.Bin32.stringToBin32String

import scala.util.matching.Regex

/**
  * @param index address[27:2]
  */
class Jal(val index: Int) extends Instruction with Branch {
  override val regUse: RegUseInfo = RegUseInfo.NO_USE

  override def exec(stage: Stage.Value): DataPath => (Int, RegDstInfo) = stage match {
    case Stage.D => dp => {
      // The top four bits of the current PC are kept and the 26-bit index is shifted into bits
      // 27:2. For example, PC 0x00400010 with index 0x100010 gives 0x00000000 | 0x00400040 =
      // 0x00400040.
      dp.programCounter <-- ((dp.programCounter & 0xf0000000) | (index << 2))
      (dp.programCounter + 4, RegDstInfo(
        31 -> Stage.E
      ))
    }
    // Later stages add no new computation and forward the result already held by that stage, so
    // register 31 keeps the same pending value.
    case Stage.E => dp => (dp.stage(Stage.E).result, RegDstInfo(
      31 -> Stage.E
    ))
    case Stage.M => dp => (dp.stage(Stage.M).result, RegDstInfo(
      31 -> Stage.E
    ))
    case Stage.W => dp => (dp.stage(Stage.W).result, RegDstInfo(
      31 -> Stage.E
    ))
  }

  override def display: String =
    "jal 0x#%07x".format(index << 2)
}

object Jal extends Parsable {
  private val pattern: Regex = """000011(.{26})""".r

  /**
   * The pattern has to match the whole stringified word. Anything else yields None, so another
   * Parsable can try the code.
   */
  override def parse(code: Int): Option[Instruction] = Bin32.stringify(code) match {
    case pattern(index) =>
      Some(new Jal(index.U))
    case _ =>
      None
  }
}
