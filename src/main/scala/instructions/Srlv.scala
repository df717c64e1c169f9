/*
 * Decodes and runs a variable right shift: parse turns a matching 32-bit word into the
 * instruction, and exec gives each pipeline stage a function over the data path that returns a
 * value plus rd as destination, available from stage M.
 */
package instructions

import core.FlipFlop._
import parts.DataPath.Stage
import pipeline.RegInfo
import utils.Bin32

//可変srl
class Srlv(val rd: Int, val rt: Int, val rs: Int) extends Instruction {
  /**
   * Both source registers are needed by stage E.
   */
  val regUse = RegInfo.RegUseInfo(rt -> Stage.E, rs -> Stage.E)

  def exec(stage: Stage.Value) = stage match {
    case Stage.D => dp => { //ここでPCをインクリメントする，他はつねにこう
      dp.programCounter <-- dp.programCounter + 4
      (0, RegInfo.RegDstInfo(rd -> Stage.M))
    }
    // Only the low five bits of rs count, so rs holding 35 shifts by 3.
    case Stage.E => dp => {
      (dp.stage(Stage.E).registers(rt) >>> (dp.stage(Stage.E).registers(rs) & 0x1f), RegInfo.RegDstInfo(rd -> Stage.M)) //下5bit以外無視
    }
    // Stages M and W just carry forward the result already stored for that stage.
    case Stage.M => dp => {
      (dp.stage(Stage.M).result, RegInfo.RegDstInfo(rd -> Stage.M))
    }
    case Stage.W => dp => {
      (dp.stage(Stage.W).result, RegInfo.RegDstInfo(rd -> Stage.M))
    }
  }

  def display = f"srlv $$$rd, $$$rt, $$$rs"
}

object Srlv extends Parsable {
  /**
   * The layout is opcode zero, then rs, rt, rd, a zero shamt field and funct 000110. The
   * constructor takes rd first.
   */
  private val pattern = """000000(.{5})(.{5})(.{5})00000000110""".r

  def parse(code: Int): Option[Instruction] = Bin32.stringify(code) match {
    case pattern(rs, rt, rd) =>
      Some(new Srlv(Bin32.stringToBin32String(rd).U, Bin32.stringToBin32String(rt).U, Bin32.stringToBin32String(rs).U))
    // Words with any other opcode, shamt or funct yield None.
    case _ => None
  }
}
