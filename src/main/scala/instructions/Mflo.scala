/*
 * Decodes the 32-bit mflo encoding and carries it through the pipeline. Decode advances the
 * program counter, execute reads LO from the multiply-divide unit, and later stages pass that
 * stage result forward as the value for register rd.
 */
package instructions

import instructions.Instruction.MDURel
import parts.DataPath.Stage
import pipeline.RegInfo.{RegDstInfo, RegUseInfo}
import utils.Bin32

// Move From LO

class Mflo(val rd: Int) extends Instruction with MDURel {
  import parts.DataPath.Stage._

  override val regUse: RegUseInfo = RegUseInfo.NO_USE

  override def exec(stage: Stage.Value) = stage match {
    case D => dp => {
      dp.programCounter <-- dp.programCounter + 4
      (0, RegDstInfo((rd, M)))
    }

    case E => dp => {
      (dp.multDivUnit.lo, RegDstInfo((rd, M)))
    }

    case M => dp => (dp.stage(M).result, RegDstInfo((rd, M)))
    case W => dp => (dp.stage(W).result, RegDstInfo((rd, M)))
  }
  override def display(): String = {
    "mflo $" + this.rd
  }
}

object Mflo extends Parsable {
  /**
   * Bits 15 to 11 are captured as rd, and every other bit must match exactly, or parse returns
   * None.
   */
  private val pattern = """0000000000000000(.{5})00000010010""".r
  override def parse(code: Int): Option[Instruction] = Bin32.stringify(code) match {
    case Mflo.pattern(rd) => Some(new Mflo(Bin32.stringToBin32String(rd).U))
    case _ => None
  }
}
