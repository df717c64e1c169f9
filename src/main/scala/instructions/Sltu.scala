/*
 * Decodes and runs sltu, the register form of sltiu: the companion object matches the opcode and
 * function bits and picks out three register fields, and the class gives one action per stage,
 * writing 1 to rd when rs is below rt as unsigned values.
 */
package instructions

import instructions.Instruction.ExecResultType
import parts.DataPath
import pipeline.RegInfo.{RegDstInfo, RegUseInfo}
import utils.Bin32._

object Sltu extends Parsable {
  private val pattern = """000000(.{5})(.{5})(.{5})00000101011""".r

  override def parse(code: Int): Option[Instruction] = stringify(code) match {
    // The third field is rd, but it is passed first to match the constructor order.
    case pattern(rs, rt, rd) => Some(new Sltu(rd.U, rs.U, rt.U))
    case _ => None
  }
}

/**
  * sltu rd, rs, rt
  *
  * @param rd  $rd = {32{$rs < $rt }}
  */
class Sltu(val rd: Int, val rs: Int, val rt: Int) extends Instruction {
  /**
   * Both sources are read from the stage E register values, so both are declared as needed at E.
   */
  override val regUse: RegUseInfo = RegUseInfo(rs -> DataPath.Stage.E, rt -> DataPath.Stage.E)

  override def exec(stage: DataPath.Stage.Value): DataPath => ExecResultType = stage match {
    case DataPath.Stage.D => dp => {
      dp.programCounter <-- dp.programCounter + 4
      (0, RegDstInfo(rd -> DataPath.Stage.M))
    }
    case DataPath.Stage.E => dp =>
      // unsigned compare: with differing signs the non-negative operand is the smaller one
      ((((op1: Int, op2: Int) => {
        // For example rs = 3 and rt = -2 give 1, since -2 reads as 0xFFFFFFFE unsigned.
        if ((op1 >= 0 && op2 >= 0) || (op1 < 0 && op2 < 0)) if (op1 < op2) 1 else 0
        else if (op1 >= 0) 1 else 0
      }) (dp.stage(DataPath.Stage.E).registers(rs),
        dp.stage(DataPath.Stage.E).registers(rt))), RegDstInfo(rd -> DataPath.Stage.M))
    // Memory and write-back stages only pass along the result already stored for their stage,
    // still naming M for rd.
    case DataPath.Stage.M => dp =>
      (dp.stage(DataPath.Stage.M).result, RegDstInfo(rd -> DataPath.Stage.M))
    case DataPath.Stage.W => dp =>
      (dp.stage(DataPath.Stage.W).result, RegDstInfo(rd -> DataPath.Stage.M))
  }

  override def display: String = f"sltu $$$rd, $$$rs, $$$rt"
}
