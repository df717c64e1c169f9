package instructions

import exceptions.MIPSException
import exceptions.MIPSException.ExcCode
import instructions.Instruction.InstructionCode
import parts.DataPath
import parts.DataPath.Stage
import pipeline.RegInfo.{RegDstInfo, RegUseInfo}
import utils.Bin32._
import utils.OverflowDetector._

class Sb(val rt: Int, val offset: Int, val base: Int) extends Instruction {
  override val regUse: RegUseInfo = RegUseInfo(base -> Stage.E, rt -> Stage.M)

  override def exec(stage: Stage.Value): DataPath => (Int, RegDstInfo) = stage match {
    case Stage.D => { dp: DataPath =>
      dp.programCounter <-- dp.programCounter + 4
      (0, RegDstInfo.NO_DST)
    }

    case Stage.E =>
      _ => (0, RegDstInfo.NO_DST)

    case Stage.M => { dp: DataPath =>
      val baseAddr: Int = dp.stage(Stage.M).registers(base)

      val address =
        try {
          // Signed overflow of base plus offset is reported as a store address error (AdES) rather
          // than wrapping.
          baseAddr +? offset
        } catch {
          case e: OverflowException =>
            throw new MIPSException(ExcCode.AdES)
        }

      try {
        // Worked example: address 0x1002 gives lane 2, so bits 23..16 are cleared and the low byte
        // of rt is shifted left by 16; the other three bytes keep their values.
        val word = dp.memory(address)
        // replace the addressed byte lane of the word with the low byte of rt
        word <-- ((b: Int, w: Int) => w & ~(0x000000ff << (b << 3)) |
                                      (dp.stage(Stage.M).registers(rt) & 0x000000ff) << (b << 3))(address & 3, word)
        (0, RegDstInfo.NO_DST)
      } catch {
        // An address beyond the memory array is also reported as AdES.
        case e: ArrayIndexOutOfBoundsException =>
          throw new MIPSException(ExcCode.AdES)
      }
    }

    case Stage.W =>
      _ => (0, RegDstInfo.NO_DST)
  }

  override def display: String = "sb $%s, %s($%s)".format(rt, offset, base)
}

object Sb extends Parsable {
  private val pattern = """101000(.{5})(.{5})(.{16})""".r

  /*
  SB:
     31    26 25   21 20   16 15                0
    |101000|5 bits |5 bits |       16 bits       |

 */

  /**
    * Get an instruction interpretation of given binary,
    * if the binary can be interpreted as that instruction.
    *
    * @param code 32 bits integer code
    * @return Data of the instruction that can be interpreted as given code
    */
  override def parse(code: InstructionCode): Option[Instruction] = stringify(code) match {
    // Fields bind in bit order, base from bits 25..21 before rt; only offset is sign-extended.
    case pattern(base, rt, offset) =>
      Some(new Sb(stringToBin32String(rt).U, stringToBin32String(offset).S, stringToBin32String(base).U))
    case _ => None
  }
}
