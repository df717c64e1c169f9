/*
 * Models a pipelined bitwise OR of two registers into rd. Decode advances the program counter,
 * execute ORs the rs and rt values read in stage E, and memory and writeback pass the ALU result
 * through. The companion object recognises the instruction by matching the word's string form
 * against a fixed opcode/funct pattern.
 */
package instructions

import parts._
import core._
import DataPath.Stage
import pipeline.RegInfo._
import utils.Bin32._

class Or(val rd: Int, val rs: Int, val rt: Int) extends Instruction {
  /**
   * Both sources are needed in stage E, where the OR is computed.
   */
  override val regUse: RegUseInfo = RegUseInfo(rs -> Stage.E, rt -> Stage.E)
  override def exec(stage: Stage.Value): DataPath => (Int, RegDstInfo) = stage match {
    // PC <- PC + 4
    // do nothing
    case Stage.D => dp => {
      dp.programCounter <-- dp.programCounter + 4
      (0, RegDstInfo(rd-> Stage.M))
    }
    // $rd <- $rs | $rt
    case Stage.E => dp => {
      (dp.stage(Stage.E).registers(rs) | dp.stage(Stage.E).registers(rt), RegDstInfo(rd -> Stage.M))
    }
    // write result of ALU
    case Stage.M => dp => (dp.stage(Stage.M).result, RegDstInfo(rd -> Stage.M))
    // write back $rd from result of ALU
    case Stage.W => dp => (dp.stage(Stage.W).result, RegDstInfo(rd -> Stage.M))
  }
  override def display: String = f"or $$$rd, $$$rs, $$$rt"
}

object Or extends Parsable {
  /**
   * Opcode 000000, three 5-bit register fields, shamt 00000 and funct 100101; any other bits give
   * None.
   */
  private val pattern = "000000(.{5})(.{5})(.{5})00000100101".r
  override def parse(code: Int): Option[Instruction] = stringify(code) match {
    // Captures come in encoding order rs, rt, rd, while the constructor takes rd first, so they
    // are reordered here.
    case pattern(rs, rt, rd) => Some(new Or(rd.U, rs.U, rt.U))
    case _ => None
  }
}
