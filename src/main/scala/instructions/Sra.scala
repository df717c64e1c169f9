/*
 * Models a shift by the immediate sa field: the companion object decodes a binary-string form of
 * the code, and exec returns one function per stage, where D advances the program counter, E
 * shifts rt, and M and W pass the result on.
 */
package instructions

import pipeline._
import parts._
import core._
import utils._
import utils.Bin32._

class Sra (val rd: Int, val rt: Int, val sa: Int) extends Instruction {
  import DataPath.Stage._

  val regUse = RegInfo.RegUseInfo(
    rt -> E
  )
  
  override def exec(stage: DataPath.Stage.Value) = stage match {
    case D => dp => {
      dp.programCounter <-- dp.programCounter + 4
      (0, RegInfo.RegDstInfo(
        rd -> M
      ))
    }

    case E =>
      dp => (dp.stage(E).registers(rt) >> sa, RegInfo.RegDstInfo(
        rd -> M
      ))

    case M =>
      dp => (dp.stage(M).result, RegInfo.RegDstInfo(
        rd -> M
      ))

    case W =>
      dp => (dp.stage(W).result, RegInfo.RegDstInfo(
        rd -> M
      ))
  }

  def display: String = f"sra $$$rd, $$$rt, $sa"
}

object Sra extends Parsable {
  /**
   * The regex groups come out in field order rt, rd, sa, so parse reorders them to fit the
   * constructor.
   */
  private val pattern = "00000000000(.{5})(.{5})(.{5})000011".r

  def parse(code: Int): Option[Instruction] = {
    Bin32.stringify(code) match {
      case pattern(rt, rd, sa) => Some(new Sra(rd.U, rt.U, sa.U))
      case _ => None
    }
  }
}
