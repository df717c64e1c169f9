package instructions

import core.FlipFlop._
import parts.DataPath
import pipeline.RegInfo.RegDstInfo
import pipeline.RegInfo.RegUseInfo
import utils.Bin32
import utils.Bin32._

import scala.util.matching.Regex

/**
 * Shift Word Left Logical; GPR[rd] <- GPR[rt] << sa
 *
 * @param rd Specifies the register which will receive the result of the operation.
 * @param rt Specifies the register which contains the data to be shifted
 * @param sa Specifies the shift amount
 *
 */
class Sll(val rd: Int,
          val rt: Int,
          val sa: Int) extends Instruction {

  /**
   * The information how the instruction uses registers.
   *
   */
  override val regUse: RegUseInfo = RegUseInfo((rt, DataPath.Stage.E))

  /**
   * Execute this instruction. NOTICE: Return the correct result only if it is called on the correct stage.
   *
   * @param stage The stage where the instruction is located.
   * @return A tuple, the 1st value is the instruction's result; the 2nd is the information how the instruction changes registers.
   */
  override def exec(stage: DataPath.Stage.Stage): DataPath => (Int, RegDstInfo) = stage match {
    case DataPath.Stage.D =>
      (dp: DataPath) => {
        // Decode only advances the program counter by one word; the 0 returned here is not a
        // result.
        dp.programCounter <-- dp.programCounter + 4
        (0, RegDstInfo((rd, DataPath.Stage.M)))
      }
    // sa comes from a 5-bit field, so the shift stays within 0 to 31.
    case DataPath.Stage.E =>
      (dp: DataPath) => {
        (dp.stage(DataPath.Stage.E).registers(rt) << sa, RegDstInfo((rd, DataPath.Stage.M)))
      }
    // M and W only pass on the value computed in E.
    case DataPath.Stage.M =>
      (dp: DataPath) => {
        (dp.stage(DataPath.Stage.M).result, RegDstInfo((rd, DataPath.Stage.M)))
      }
    case DataPath.Stage.W =>
      (dp: DataPath) => {
        (dp.stage(DataPath.Stage.W).result, RegDstInfo((rd, DataPath.Stage.M)))
      }
  }

  /**
   * Show the assembly form of this instruction.
   *
   * @return A string that represents the instruction.
   */
  override def display: String =
    // "$$" prints a literal dollar sign, so rd=2, rt=3, sa=4 gives "sll $2, $3, 4".
    f"sll $$$rd, $$$rt, $sa"

}

object Sll extends Parsable {

  /**
   * The 32-character pattern fixes the top 11 bits and the low 6 bits at zero and captures rt, rd
   * and sa in that order, so a zero word parses as sll $0, $0, 0.
   */
  private val pattern: Regex = "00000000000(.{5})(.{5})(.{5})000000".r

  /**
   * Try to parse an instruction.
   *
   * @param code The machine code of the instruction.
   * @return An instance of the parsed instruction, none if the code cannot be parsed.
   */
  override def parse(code: Int): Option[Instruction] = Bin32.stringify(code) match {
    // Groups come out as rt, rd, sa, so they are reordered for the constructor.
    case pattern(rt, rd, sa) => Some(new Sll(rd.U, rt.U, sa.U))
    case _ => Option.empty
  }

}
