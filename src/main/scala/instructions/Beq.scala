/*
 * Models beq, a branch resolved entirely in decode. Both registers are compared there, and the PC
 * is set either to the offset target or to the next word. Execute, memory and writeback then
 * return 0 with no destination register.
 */
package instructions

import parts.DataPath
import parts.DataPath.Stage
import pipeline.RegInfo.{RegDstInfo, RegUseInfo}
import utils.Bin32
import utils.Bin32.stringToBin32String

class Beq(val rs: Int, val rt: Int, val offset: Int) extends Instruction with Instruction.Branch {
  import core.FlipFlop.flipFlopToValue

  /**
   * Both operands must be ready at decode because the comparison happens there.
   */
  override val regUse = RegUseInfo(rs -> Stage.D, rt -> Stage.D)
  override def exec(stage: Stage.Value): DataPath => (Int, RegDstInfo) = stage match {
    case Stage.D => dp => {
      if (dp.stage(Stage.D).registers(rs) == dp.stage(Stage.D).registers(rt)) {
        // The offset counts words and is scaled to bytes: offset 3 adds 12 to the PC.
        dp.programCounter <-- dp.programCounter + (offset << 2)
      } else {
        dp.programCounter <-- dp.programCounter + 4
      }
      (0, RegDstInfo.NO_DST)
    }

    case Stage.E | Stage.M | Stage.W => dp => (0, RegDstInfo.NO_DST)
  }

  override def display = "beq $%s, $%s, %s".format(rs, rt, offset)
}

object Beq extends Parsable {
  private val pattern = "000100(.{5})(.{5})(.{16})".r
  override def parse(code: Int): Option[Instruction] = Bin32.stringify(code) match {
    case pattern(rs, rt, offset) => Some(new Beq(rs.U, rt.U, offset.S))
    case _ => None
  }
}
