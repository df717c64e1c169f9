/*
 * Models a set-less-than instruction for the pipeline: decode advances the program counter,
 * execute compares two registers into 1 or 0, and later stages pass that result on, while the
 * companion decodes one from a 32-bit word.
 */
package instructions

import pipeline.RegInfo._
import utils.Bin32._
import parts.DataPath.Stage
import parts.DataPath

class Slt(val rd: Int, val rs: Int, val rt: Int) extends Instruction {

  /**
   * Both source registers are needed by the execute stage, where the comparison happens.
   */
  val regUse = RegUseInfo(rs -> Stage.E, rt -> Stage.E)

  def exec(stage: Stage.Value): DataPath => Tuple2[Int, RegDstInfo] = stage match {
    case Stage.D => dp => {
      dp.programCounter <-- dp.programCounter + 4
      (0, RegDstInfo(rd -> Stage.M))
    }
    // Compares as signed Int values, so rs holding -1 and rt holding 2 yields 1.
    case Stage.E => dp => (if (dp.stage(Stage.E).registers(rs) < dp.stage(Stage.E).registers(rt)) 1 else 0, RegDstInfo(rd -> Stage.M))
    case Stage.M => dp => (dp.stage(Stage.M).result, RegDstInfo(rd -> Stage.M))
    case Stage.W => dp => (dp.stage(Stage.W).result, RegDstInfo(rd -> Stage.M))
  }

  def display: String = f"slt $$${rd}, $$${rs}, $$${rt}"
}

object Slt extends Parsable {
  /**
   * The captured fields come out in the order rs, rt, rd.
   */
  private val pattern = """000000(.{5})(.{5})(.{5})00000101010""".r

  def parse(code: Int): Option[Instruction] = stringify(code) match {
    // The constructor takes rd first, so captures are reordered here.
    case pattern(rs, rt, rd) => Some(new Slt(rd.U, rs.U, rt.U))
    case _                   => None
  }
}
