/*
 * Decodes a 32-bit word into an Addiu instruction and defines its pipeline stages: decode advances
 * the program counter, execute adds the immediate to rs, and memory and write-back pass the stored
 * result along unchanged.
 */
package instructions

import utils._
import parts._
import pipeline._

import parts.DataPath.Stage

object Addiu extends Parsable {
  private val pattern = """001001(.{5})(.{5})(.{16})""".r
  def parse(code: Int): Option[Instruction] = {
    Bin32.stringify(code) match {
      // The regex captures come out as rs, rt, imm, but the constructor takes rt first, so the
      // first two are swapped here.
      case pattern(rs, rt, imm) => Some(new Addiu(
        Bin32.stringToBin32String(rt).U,
        Bin32.stringToBin32String(rs).U,
        Bin32.stringToBin32String(imm).S))
      case _ => None
    }
  }
}
class Addiu(val rt: Int, val rs: Int, val imm: Int) extends Instruction {
  override
  val regUse = RegInfo.RegUseInfo(rs -> DataPath.Stage.E)

  def exec(stage: Stage.Value) = stage match {
    case Stage.D =>
      // already in D stage
      (dp: DataPath) => {
        import dp._
        // set next programCounter
        programCounter <-- programCounter + 4
        
        (0, RegInfo.RegDstInfo(rt -> Stage.M))
      }

    case Stage.E =>
      (dp: DataPath) => {
        import dp._
        // Reads rs from the execute-stage register copy, matching the Stage.E use declared in
        // regUse; Int addition wraps silently, e.g. 2147483647 + 1 gives -2147483648.
        val op1: Int = dp.stage(Stage.E).registers(rs)
        (op1 + imm, RegInfo.RegDstInfo(rt -> Stage.M))
      }

    case Stage.M =>
      (dp: DataPath) => {
        import dp._
        (dp.stage(Stage.M).result, RegInfo.RegDstInfo(rt -> Stage.M))
      }

    case Stage.W =>
      (dp: DataPath) => {
        import dp._
        (dp.stage(Stage.W).result, RegInfo.RegDstInfo(rt -> Stage.M))
      }
  }

  /**
   * $$ prints a literal dollar sign, so rt=3, rs=1, imm=-5 displays as "addiu $3, $1, -5".
   */
  def display = f"addiu $$${rt}, $$${rs}, ${imm}"
}
