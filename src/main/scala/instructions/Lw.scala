/*
 * Models lw as one function per pipeline stage over a DataPath. Decode advances the program
 * counter, and the memory stage computes and checks the address and then reads the word.
 * Write-back passes the loaded value on. Base is declared as needed by stage E, and rt is marked
 * ready only from stage W.
 */
package instructions

import exceptions.MIPSException
import exceptions.MIPSException.ExcCode._
import parts._
import parts.DataPath.Stage
import pipeline.RegInfo.RegUseInfo
import pipeline.RegInfo.RegDstInfo
import utils.Bin32
import utils.Bin32._
import utils.OverflowDetector._

class Lw(val rt: Int, val offset: Int, val base: Int) extends Instruction {

  import core.FlipFlop._

  val regUse = RegUseInfo(base -> Stage.E)

  def exec(stage: Stage.Value): DataPath => (Int, RegDstInfo) = {
    stage match {
      case Stage.D => {
        dp: DataPath => {
          dp.programCounter <-- dp.programCounter + 4
          (0, RegDstInfo(rt -> Stage.W))
        }
      }
      case Stage.E => {
        dp: DataPath => {
          (0, RegDstInfo(rt -> Stage.W))
        }
      }
      case Stage.M => {
        dp: DataPath => {
          val baseAddr: Int = dp.stage(Stage.M).registers(base)
          // overflow-checked address computation
          val address = try {
            baseAddr +? offset
          } catch {
            case e: OverflowException => throw new MIPSException(AdEL)
          }
          // Word loads need a multiple-of-4 address: base 0x1000 with offset 2 leaves low bits 2,
          // which raises AdEL.
          if ((address & 3) != 0) {
            throw new MIPSException(AdEL)
          }
          try {
            (dp.memory(address), RegDstInfo(rt -> Stage.W))
          } catch {
            // An address outside memory's backing array also becomes AdEL.
            case e: ArrayIndexOutOfBoundsException => throw new MIPSException(AdEL)
          }
        }
      }
      case Stage.W => {
        dp: DataPath => {
          (dp.stage(Stage.W).result, RegDstInfo(rt -> Stage.W))
        }
      }
    }
  }

  def display = f"lw $$$rt, $offset($$$base)"
}

object Lw extends Parsable {
  private val pattern = "100011(.{5})(.{5})(.{16})".r

  def parse(code: Int): Option[Instruction] = Bin32.stringify(code) match {
    case pattern(base, rt, offset) => Some(new Lw(rt.U, offset.S, base.U))
    case _ => None
  }
}
