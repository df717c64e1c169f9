/*
 * Decodes and runs sltiu in the pipelined model: the companion object matches an instruction
 * word's bit string against the opcode pattern, and the class gives one action per stage, setting
 * rt to 1 when rs is below the immediate as unsigned values.
 */
package instructions

import instructions.Instruction.ExecResultType
import parts.DataPath
import pipeline.RegInfo.{RegDstInfo, RegUseInfo}
import utils.Bin32._

object Sltiu extends Parsable {
  private val pattern = """001011(.{5})(.{5})(.{16})""".r

  override def parse(code: Int): Option[Instruction] = stringify(code) match {
    // Fields appear in the word as rs then rt, but the constructor takes rt first.
    case pattern(rs, rt, imm) => Some(new Sltiu(rt.U, rs.U, imm.S))
    case _ => None
  }
}

/**
  * sltiu rt, rs, imm
  *
  * @param rt  $rt = {32{$rs < imm }}
  */
class Sltiu(val rt: Int, val rs: Int, val imm: Int) extends Instruction {
  override val regUse: RegUseInfo = RegUseInfo(rs -> DataPath.Stage.E)

  override def exec(stage: DataPath.Stage.Value): DataPath => ExecResultType = stage match {
    case DataPath.Stage.D => dp => {
      // Decode moves the program counter on by 4 and reports that rt will hold a value from stage
      // M.
      dp.programCounter <-- dp.programCounter + 4
      (0, RegDstInfo(rt -> DataPath.Stage.M))
    }
    case DataPath.Stage.E => dp =>
      // unsigned compare: with differing signs the non-negative operand is the smaller one
      (((op1: Int, op2: Int) => {
        // For example rs = -1 and imm = 1 give 0, since -1 reads as the largest unsigned value.
        if ((op1 >= 0 && op2 >= 0) || (op1 < 0 && op2 < 0)) if (op1 < op2) 1 else 0
        else if (op1 >= 0) 1 else 0
      }) (dp.stage(DataPath.Stage.E).registers(rs), imm),
        RegDstInfo(rt -> DataPath.Stage.M))
    case DataPath.Stage.M => dp =>
      (dp.stage(DataPath.Stage.M).result, RegDstInfo(rt -> DataPath.Stage.M))
    case DataPath.Stage.W => dp =>
      (dp.stage(DataPath.Stage.W).result, RegDstInfo(rt -> DataPath.Stage.M))
  }

  /**
   * Doubled $$ prints a literal dollar, giving text such as "sltiu $8, $9, 5".
   */
  override def display: String = f"sltiu $$$rt, $$$rs, $imm"
}
