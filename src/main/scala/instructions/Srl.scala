/*
 * Models a shift-right instruction: each pipeline stage returns a value plus destination info, the
 * shift happens in execute, and the companion object builds an instance from a matching 32-bit
 * encoding.
 */
package instructions

import core.FlipFlop._
import parts.DataPath.Stage
import pipeline.RegInfo
import utils.Bin32

//logical右シフト
class Srl(val rd: Int, val rt: Int, val sa: Int) extends Instruction {
  /**
   * The source register is needed only when the execute stage runs.
   */
  val regUse = RegInfo.RegUseInfo(rt -> Stage.E)

  def exec(stage: Stage.Value) = stage match {
    case Stage.D => dp => { //ここでPCをインクリメントする，他はつねにこう
      dp.programCounter <-- dp.programCounter + 4
      (0, RegInfo.RegDstInfo(rd -> Stage.M))
    }
    case Stage.E => dp => {
      (dp.stage(Stage.E).registers(rt) >>> sa, RegInfo.RegDstInfo(rd -> Stage.M))
    }
    case Stage.M => dp => {
      (dp.stage(Stage.M).result, RegInfo.RegDstInfo(rd -> Stage.M))
    }
    case Stage.W => dp => {
      (dp.stage(Stage.W).result, RegInfo.RegDstInfo(rd -> Stage.M))
    }
  }

  def display = f"srl $$$rd, $$$rt, $sa"
}

object Srl extends Parsable {
  /**
   * Eleven leading zeros, then three five-bit fields, then function bits 000010.
   */
  private val pattern = """00000000000(.{5})(.{5})(.{5})000010""".r

  def parse(code: Int): Option[Instruction] = Bin32.stringify(code) match {
    case pattern(rt, rd, sa) =>
      Some(new Srl(Bin32.stringToBin32String(rd).U, Bin32.stringToBin32String(rt).U, Bin32.stringToBin32String(sa).U))
    case _ => None
  }
}
