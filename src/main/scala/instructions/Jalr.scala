/*
 * Decodes and executes a register jump-and-link. In stage D it loads the program counter from `rs`
 * as read in that stage and reports `programCounter + 4` for `rd`, ready from stage E. Stages E, M
 * and W forward the stored result. Decoding checks the opcode, the zero fields and function bits
 * 001001 before building the instruction.
 */
package instructions

import exceptions.MIPSUBError
import exceptions.MIPSUBError.ErrCode
import instructions.Instruction.Branch
import parts.DataPath
import parts.DataPath.Stage
import pipeline.RegInfo.{RegDstInfo, RegUseInfo}
import utils.Bin32
import utils.Bin32.stringToBin32String

import scala.util.matching.Regex

/**
  * @param rd use rd to save the $pc
  */
class Jalr(val rd: Int, val rs: Int) extends Instruction with Branch {
  // Construction fails when both operands name the same register, so any parse producing such a
  // pair throws instead of returning None.
  if(rd == rs) throw new MIPSUBError(ErrCode.JalrSame)

  /**
   * The jump target is read in stage D, so `rs` must be available by then.
   */
  override val regUse: RegUseInfo = RegUseInfo(
    rs -> Stage.D
  )

  override def exec(stage: Stage.Value): DataPath => (Int, RegDstInfo) = stage match {
    case Stage.D => dp => {
      dp.programCounter <-- dp.stage(Stage.D).registers(rs)
      (dp.programCounter + 4, RegDstInfo(
        rd -> Stage.E
      ))
    }
    case Stage.E => dp => (dp.stage(Stage.E).result, RegDstInfo(
      rd -> Stage.E
    ))
    case Stage.M => dp => (dp.stage(Stage.M).result, RegDstInfo(
      rd -> Stage.E
    ))
    case Stage.W => dp => (dp.stage(Stage.W).result, RegDstInfo(
      rd -> Stage.E
    ))
  }

  override def display: String =
    "jalr $%s, $%s".format(rd, rs)
}

object Jalr extends Parsable {
  private val pattern: Regex = """000000(.{5})00000(.{5})00000001001""".r

  override def parse(code: Int): Option[Instruction] = Bin32.stringify(code) match {
    // The regex captures `rs` before `rd`, but the constructor takes `rd` first, so the arguments
    // are passed in swapped order.
    case pattern(rs, rd) =>
      Some(new Jalr(rd.U, rs.U))
    case _ =>
      None
  }
}
