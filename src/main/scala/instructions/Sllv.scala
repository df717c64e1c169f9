package instructions

import core.FlipFlop._
import parts.DataPath
import pipeline.RegInfo.RegDstInfo
import pipeline.RegInfo.RegUseInfo
import utils.Bin32
import utils.Bin32._

import scala.util.matching.Regex

/**
 * Shift Word Left Logical Variable; GPR[rd] <- GPR[rt] << GPR[rs]
 *
 * @param rd Specifies the register which will receive the result of the operation.
 * @param rt Specifies the register which contains the data to be shifted
 * @param rs Specifies the register which contains the shift amount
 *
 */
class Sllv(val rd: Int,
           val rt: Int,
           val rs: Int) extends Instruction {

  /**
   * The information how the instruction uses registers.
   *
   */
  override val regUse: RegUseInfo = RegUseInfo((rt, DataPath.Stage.E), (rs, DataPath.Stage.E))

  /**
   * Execute this instruction. NOTICE: Return the correct result only if it is called on the correct stage.
   *
   * @param stage The stage where the instruction is located.
   * @return A tuple, the 1st value is the instruction's result; the 2nd is the information how the instruction changes registers.
   */
  override def exec(stage: DataPath.Stage.Stage): DataPath => (Int, RegDstInfo) = stage match {
    case DataPath.Stage.D =>
      (dp: DataPath) => {
        // Decode only advances the program counter by 4; the 0 returned here is not a result.
        dp.programCounter <-- dp.programCounter + 4
        (0, RegDstInfo((rd, DataPath.Stage.M)))
      }
    // Only the low 5 bits of GPR[rs] set the shift, so a value of 33 shifts by 1 and 32 leaves the
    // value unchanged.
    case DataPath.Stage.E =>
      (dp: DataPath) => {
        (dp.stage(DataPath.Stage.E).registers(rt) << (dp.stage(DataPath.Stage.E).registers(rs) & 0x1f), RegDstInfo((rd, DataPath.Stage.M)))
      }
    // M and W pass on the result the E stage computed.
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
  override def display: String = f"sllv $$$rd, $$$rt, $$$rs"

}

object Sllv extends Parsable {

  /**
   * Six zero opcode bits, then rs, rt and rd, then the fixed zero shift-amount field and the
   * function bits, 32 characters in all.
   */
  private val pattern: Regex = "000000(.{5})(.{5})(.{5})00000000100".r

  /**
   * Try to parse an instruction.
   *
   * @param code The machine code of the instruction.
   * @return An instance of the parsed instruction, none if the code cannot be parsed.
   */
  override def parse(code: Int): Option[Instruction] = Bin32.stringify(code) match {
    // Groups follow field order rs, rt, rd, while the constructor takes rd first.
    case pattern(rs, rt, rd) => Some(new Sllv(rd.U, rt.U, rs.U))
    case _ => Option.empty
  }

}
