/*
 * Models a shift whose amount is read from register rs; decoding and staging mirror Sra, except
 * that both rt and rs are declared as needed by stage E.
 */
package instructions

import pipeline._
import parts._
import core._
import utils._
import utils.Bin32._

class Srav (val rd: Int, val rt: Int, val rs: Int) extends Instruction {
  import DataPath.Stage._

  val regUse = RegInfo.RegUseInfo(
    rt -> E,
    rs -> E
  )
  
  override def exec(stage: DataPath.Stage.Value) = stage match {
    case D => dp => {
      dp.programCounter <-- dp.programCounter + 4
      (0, RegInfo.RegDstInfo(
        rd -> M
      ))
    }

    case E =>
      // Only the low five bits of rs count, so an rs value of 35 shifts by 3.
      dp => (dp.stage(E).registers(rt) >> (dp.stage(E).registers(rs) & 0x1f), RegInfo.RegDstInfo(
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

  def display: String = f"srav $$$rd, $$$rt, $$$rs"
}

object Srav extends Parsable {
  private val pattern = "000000(.{5})(.{5})(.{5})00000000111".r

  def parse(code: Int): Option[Instruction] = {
    Bin32.stringify(code) match {
      // The groups appear in bit order rs, rt, rd and are reordered for the constructor.
      case pattern(rs, rt, rd) => Some(new Srav(rd.U, rt.U, rs.U))
      case _ => None
    }
  }
}
