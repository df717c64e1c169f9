/*
 * Decode moves the program counter on by 4. Execute ORs the rs and rt values read in that stage
 * and returns the complement. Memory and write-back pass the stage's stored result along. Each
 * stage reports rd paired with Stage.M.
 */
package instructions

import core.FlipFlop._
import parts._
import parts.DataPath.Stage
import utils._
import pipeline.RegInfo._

class Nor(val rd: Int, val rs: Int, val rt: Int
  ) extends Instruction {

  val regUse = RegUseInfo(rs -> Stage.E, rt -> Stage.E)

  def exec(stage: Stage.Value) = stage match {
    case Stage.D => (dp: DataPath) => {
      dp.programCounter <-- dp.programCounter + 4

      (0, RegDstInfo(rd -> Stage.M))
    }
    case Stage.E => (dp: DataPath) => {
      val result = dp.stage(Stage.E).registers(rs) | dp.stage(Stage.E).registers(rt)

      (~result, RegDstInfo(rd -> Stage.M))
    }
    case Stage.M => (dp: DataPath) => {
      (dp.stage(Stage.M).result, RegDstInfo(rd -> Stage.M))
    }
    case Stage.W => (dp: DataPath) => {
      (dp.stage(Stage.W).result, RegDstInfo(rd -> Stage.M))
    }
  }

  def display = "nor $%s, $%s, $%s".format(rd, rs, rt)
}

object Nor extends Parsable {
  private val pattern = """000000(.{5})(.{5})(.{5})00000100111""".r

  def parse(code: Int): Option[Instruction] =
    Bin32.stringify(code) match {
      // The groups come out in field order rs, rt, rd, but the constructor takes rd first.
      case pattern(rs, rt, rd) => Some(
        new Nor(
          Bin32.stringToBin32String(rd).U,
          Bin32.stringToBin32String(rs).U,
          Bin32.stringToBin32String(rt).U
        )
      )
      case _ => None
    }
}
