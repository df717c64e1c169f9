/*
 * Models lui as one function per pipeline stage over a DataPath, each returning a value and rt as
 * destination. Decode advances the program counter and builds the value, and later stages pass on
 * the stage's stored result. The companion object builds one from a word matching its bit pattern.
 */
package instructions

import parts._
import parts.DataPath.Stage
import pipeline.RegInfo.RegUseInfo.NO_USE
import pipeline.RegInfo.RegDstInfo
import utils.Bin32
import utils.Bin32._

class Lui(val rt: Int, val imm: Int) extends Instruction {

  import core.FlipFlop._

  val regUse = NO_USE

  def exec(stage: Stage.Value): DataPath => (Int, RegDstInfo) = {
    stage match {
      case Stage.D => {
        dp: DataPath => {
          // The value is imm moved into the upper 16 bits, so imm 0x1234 gives 0x12340000, and rt
          // is marked ready from stage E.
          dp.programCounter <-- dp.programCounter + 4
          (imm << 16, RegDstInfo(rt -> Stage.E))
        }
      }
      case Stage.E => {
        dp: DataPath => {
          (dp.stage(Stage.E).result, RegDstInfo(rt -> Stage.E))
        }
      }
      case Stage.M => {
        dp: DataPath => {
          (dp.stage(Stage.M).result, RegDstInfo(rt -> Stage.E))
        }
      }
      case Stage.W => {
        dp: DataPath => {
          (dp.stage(Stage.W).result, RegDstInfo(rt -> Stage.E))
        }
      }
    }
  }

  def display = {
      f"lui $$$rt, 0x${imm}%04x"
  }
}

object Lui extends Parsable {
  private val pattern = "00111100000(.{5})(.{16})".r

  def parse(code: Int): Option[Instruction] = Bin32.stringify(code) match {
    case pattern(rt, imm) => Some(new Lui(rt.U, imm.U))
    case _ => None
  }
}
