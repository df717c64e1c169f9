/*
 * Models a pipelined OR of register rs with a 16-bit immediate into rt. Decode advances the
 * program counter, execute ORs the stage-E value of rs with imm, and memory and writeback pass the
 * result through. The companion object decodes words whose opcode is 001101.
 */
package instructions

import parts._
import core._
import DataPath.Stage
import pipeline.RegInfo._
import utils.Bin32._

class Ori(val rt: Int, val rs: Int, val imm: Int) extends Instruction {
  /**
   * Only rs is read from the register file; the second operand is the immediate.
   */
  override val regUse: RegUseInfo = RegUseInfo(rs -> Stage.E)
  override def exec(stage: Stage.Value): DataPath => (Int, RegDstInfo) = stage match {
    // PC <- PC + 4
    // do nothing
    case Stage.D => dp => {
      dp.programCounter <-- dp.programCounter + 4
      (0, RegDstInfo(rt-> Stage.M))
    }
    // $rt <- $rs | imm
    case Stage.E => dp => (dp.stage(Stage.E).registers(rs) | imm, RegDstInfo(rt -> Stage.M))
    // write result of ALU
    case Stage.M => dp => (dp.stage(Stage.M).result, RegDstInfo(rt -> Stage.M))
    // write back $rt from result of ALU
    case Stage.W => dp => (dp.stage(Stage.W).result, RegDstInfo(rt -> Stage.M))
  }
  /**
   * The immediate prints as at least four hex digits, so 255 shows as 0x00ff.
   */
  override def display: String = f"ori $$$rt, $$$rs, 0x$imm%04x"
}

object Ori extends Parsable {
  /**
   * Captures come in encoding order rs, rt and then the 16-bit immediate.
   */
  private val pattern = "001101(.{5})(.{5})(.{16})".r
  override def parse(code: Int): Option[Instruction] = stringify(code) match {
    case pattern(rs, rt, imm) => Some(new Ori(rt.U, rs.U, imm.U))
    case _ => None
  }
}
