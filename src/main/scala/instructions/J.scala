/*
 * Models the jump: opcode 000010 with a 26-bit word index, rewriting the program counter in decode
 * and doing nothing later.
 */
package instructions

import core.FlipFlop.flipFlopToValue
import instructions.Instruction.Branch
import parts.DataPath.Stage
import parts.DataPath
import pipeline.RegInfo.{RegDstInfo, RegUseInfo}
import utils.Bin32._

class J(val index: Int) extends Instruction with Branch {
  override def exec(stage: Stage.Value): DataPath => (Int, RegDstInfo) = {
    stage match {
      case Stage.D =>
        (dp) => {
          // Keeps the top four bits of the current counter and sets the rest to the index times
          // four; e.g. counter 0x00400000 with index 0x100010 gives 0x00400040.
          dp.programCounter <-- ((dp.programCounter & 0xf0000000) | (index << 2))
          (0, RegDstInfo.NO_DST)
        }
      case Stage.E | Stage.M | Stage.W => (_) => (0, RegDstInfo.NO_DST)
    }
  }

  override val regUse: RegUseInfo = RegUseInfo.NO_USE

  override def display: String = f"j 0x#${index << 2}%07x"
}

object J extends Parsable {
  private val pattern = "000010(.{26})".r

  override def parse(code: Int): Option[Instruction] = {
    stringify(code) match {
      case pattern(index) => Some(new J(index.U))
      case _ => None
    }
  }
}
