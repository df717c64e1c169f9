/*
 * Models mfhi as one function per pipeline stage over a DataPath. Decode advances the program
 * counter, execute reads hi from the multiply-divide unit, and later stages pass that stored
 * result along. rd is marked ready from stage M. The companion object builds one from a word
 * matching its fixed bit pattern.
 */
package instructions

import parts._
import parts.DataPath.Stage
import pipeline.RegInfo.RegUseInfo.NO_USE
import pipeline.RegInfo.RegDstInfo
import utils.Bin32
import utils.Bin32._

class Mfhi(val rd: Int) extends Instruction with Instruction.MDURel {

  import core.FlipFlop._

  val regUse = NO_USE

  def exec(stage: Stage.Value): DataPath => (Int, RegDstInfo) = {
    stage match {
      case Stage.D => {
        dp: DataPath => {
          dp.programCounter <-- dp.programCounter + 4
          (0, RegDstInfo(rd -> Stage.M))
        }
      }
      case Stage.E => {
        // hi is read at execute, so the value is whatever the unit holds when this instruction
        // reaches E.
        dp: DataPath => {
          (dp.multDivUnit.hi, RegDstInfo(rd -> Stage.M))
        }
      }
      case Stage.M => {
        dp: DataPath => {
          (dp.stage(Stage.M).result, RegDstInfo(rd -> Stage.M))
        }
      }
      case Stage.W => {
        dp: DataPath => {
          (dp.stage(Stage.W).result, RegDstInfo(rd -> Stage.M))
        }
      }
    }
  }

  def display = f"mfhi $$$rd"
}

object Mfhi extends Parsable {
  private val pattern = "0000000000000000(.{5})00000010000".r

  def parse(code: Int): Option[Instruction] = Bin32.stringify(code) match {
    case pattern(rd) => Some(new Mfhi(rd.U))
    case _ => None
  }
}
