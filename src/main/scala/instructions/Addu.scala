/*
 * Decodes an R-type word whose low 11 bits are exactly 00000100001 into an Addu instruction and
 * defines its pipeline stages; both sources are read in execute, where their sum becomes the
 * result that memory and write-back forward unchanged.
 */
package instructions

import utils._
import parts._
import pipeline._

import parts.DataPath.Stage

object Addu extends Parsable {
  /**
   * The whole binary string must match, so a word with any other shift-amount or function bits
   * makes parse return None.
   */
  private val pattern = """000000(.{5})(.{5})(.{5})00000100001""".r
  def parse(code: Int): Option[Instruction] = {
    Bin32.stringify(code) match {
      case pattern(rs, rt, rd) => Some(new Addu(
        Bin32.stringToBin32String(rd).U,
        Bin32.stringToBin32String(rs).U,
        Bin32.stringToBin32String(rt).U))
      case _ => None
    }
  }
}
class Addu(val rd: Int, val rs: Int, val rt: Int) extends Instruction {
  override
  val regUse = RegInfo.RegUseInfo(rs -> DataPath.Stage.E, rt -> DataPath.Stage.E)

  /**
   * Each case returns a function of the DataPath that yields the stage result together with rd
   * tagged with Stage.M; decode yields 0 after stepping the program counter by 4.
   */
  def exec(stage: Stage.Value) = stage match {
    case Stage.D =>
      // already in D stage
      (dp: DataPath) => {
        import dp._
        // set next programCounter
        programCounter <-- programCounter + 4
        (0, RegInfo.RegDstInfo(rd -> Stage.M))
      }

    case Stage.E =>
      (dp: DataPath) => {
        // calculate
        import dp._
        // Both operands come from the execute-stage register copy, because regUse declares rs and
        // rt as needed only by Stage.E.
        val op1: Int = dp.stage(Stage.E).registers(rs)
        val op2: Int = dp.stage(Stage.E).registers(rt)
        (op1 + op2, RegInfo.RegDstInfo(rd -> Stage.M))
      }

    case Stage.M =>
      (dp: DataPath) => {
        // through
        import dp._
        (dp.stage(Stage.M).result, RegInfo.RegDstInfo(rd -> Stage.M))
      }

    case Stage.W =>
      (dp: DataPath) => {
        // through
        import dp._
        (dp.stage(Stage.W).result, RegInfo.RegDstInfo(rd -> Stage.M))
      }
  }

  def display = f"addu $$${rd}, $$${rs}, $$${rt}"
}
