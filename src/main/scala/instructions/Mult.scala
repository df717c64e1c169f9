/*
 * Decode moves the program counter on by 4. Execute hands the rs and rt values read in that stage
 * to the multiply/divide unit as a MULT. Memory and write-back do nothing, and no stage names a
 * destination register. The companion object builds the instruction from a matching 32-bit word.
 */
package instructions

import core.FlipFlop._
import parts._
import parts.DataPath.Stage
import utils._
import pipeline.RegInfo._

import parts.MultDivUnit.Operation

class Mult(val rs: Int, val rt: Int
  ) extends Instruction with Instruction.MDURel {

  val regUse = RegUseInfo(rs -> Stage.E, rt -> Stage.E)

  def exec(stage: Stage.Value) = stage match {
    case Stage.D => (dp: DataPath) => {
      dp.programCounter <-- dp.programCounter + 4

      (0, RegDstInfo.NO_DST)
    }
    case Stage.E => (dp: DataPath) => {
      dp.multDivUnit.start(
        (dp.stage(Stage.E).registers(rs), dp.stage(Stage.E).registers(rt)),
        Operation.MULT
      )

      (0, RegDstInfo.NO_DST)
    }
    case Stage.M | Stage.W => (dp: DataPath) =>
      (0, RegDstInfo.NO_DST)
  }

  def display = "mult $%s, $%s".format(rs, rt)
}

object Mult extends Parsable {
  /**
   * The word must be six zero bits, rs, rt, ten zero bits and then 011000; any other word gives
   * None.
   */
  private val pattern = """000000(.{5})(.{5})0000000000011000""".r

  def parse(code: Int): Option[Instruction] =
    Bin32.stringify(code) match {
      case pattern(rs, rt) => Some(
        new Mult(
          Bin32.stringToBin32String(rs).U,
          Bin32.stringToBin32String(rt).U
        )
      )
      case _ => None
    }
}
