/*
 * Models a set-less-than-immediate instruction: decode advances the program counter by 4, execute
 * compares one register against the stored immediate into 1 or 0, and memory and writeback carry
 * that result to rt.
 */
package instructions

import pipeline.RegInfo._
import utils.Bin32._
import parts.DataPath.Stage
import parts.DataPath

class Slti(val rt: Int, val rs: Int, val imm: Int) extends Instruction {

  /**
   * Only rs is read from registers, because the second operand is held in the instruction itself.
   */
  val regUse = RegUseInfo(rs -> Stage.E)

  def exec(stage: Stage.Value): DataPath => Tuple2[Int, RegDstInfo] = stage match {
    case Stage.D => dp => {
      dp.programCounter <-- dp.programCounter + 4
      (0, RegDstInfo(rt -> Stage.M))
    }
    // With rs holding -5 and imm 3, -5 < 3 gives 1.
    case Stage.E => dp => (if (dp.stage(Stage.E).registers(rs) < imm) 1 else 0, RegDstInfo(rt -> Stage.M))
    case Stage.M => dp => (dp.stage(Stage.M).result, RegDstInfo(rt -> Stage.M))
    case Stage.W => dp => (dp.stage(Stage.W).result, RegDstInfo(rt -> Stage.M))
  }

  def display: String = f"slti $$${rt}, $$${rs}, ${imm}"
}

object Slti extends Parsable {
  /**
   * Opcode bits are followed by rs, rt and a 16-bit immediate.
   */
  private val pattern = """001010(.{5})(.{5})(.{16})""".r

  // the immediate is read as a signed value
  def parse(code: Int): Option[Instruction] = stringify(code) match {
    // rt is the destination, so it goes first to the constructor.
    case pattern(rs, rt, imm) => Some(new Slti(rt.U, rs.U, imm.S))
    case _                    => None
  }
}
