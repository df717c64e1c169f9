/*
 * Decodes mtlo, and in the execute stage copies register rs into LO of the multiply-divide unit,
 * with no general-register destination.
 */
package instructions

import instructions.Instruction.MDURel
import parts.DataPath.Stage
import pipeline.RegInfo.{RegDstInfo, RegUseInfo}
import utils.Bin32

// Move To LO

class Mtlo(val rs: Int) extends Instruction with MDURel {
  import parts.DataPath.Stage._

  override val regUse: RegUseInfo = RegUseInfo((rs, E))

  override def exec(stage: Stage.Value) = stage match {
    case D => dp => {
      dp.programCounter <-- dp.programCounter + 4
      (0, RegDstInfo.NO_DST)
    }

    case E => dp => {
      // Reads rs from the execute stage's registers, matching the E stage declared in regUse.
      dp.multDivUnit.lo <-- dp.stage(E).registers(rs)
      (0, RegDstInfo.NO_DST)
    }

    case M | W => dp => (0, RegDstInfo.NO_DST)
  }
  override def display(): String = {
    "mtlo $" + this.rs
  }
}

object Mtlo extends Parsable {
  /**
   * Bits 25 to 21 are captured as rs; all other bits must match the fixed pattern, or parse
   * returns None.
   */
  private val pattern = """000000(.{5})000000000000000010011""".r
  override def parse(code: Int): Option[Instruction] = Bin32.stringify(code) match {
    case Mtlo.pattern(rs) => Some(new Mtlo(Bin32.stringToBin32String(rs).U))
    case _ => None
  }
}
