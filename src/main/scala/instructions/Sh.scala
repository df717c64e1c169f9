package instructions

import exceptions.MIPSException
import exceptions.MIPSException.ExcCode
import instructions.Instruction.InstructionCode
import parts.DataPath
import parts.DataPath.Stage
import pipeline.RegInfo.{RegDstInfo, RegUseInfo}
import utils.Bin32._
import utils.OverflowDetector._

class Sh(val rt: Int, val offset: Int, val base: Int) extends Instruction {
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
          // Overflow of base plus offset becomes AdES, the same code used for misalignment and
          // out-of-range access.
          baseAddr +? offset
        } catch {
          case e: OverflowException => throw new MIPSException(ExcCode.AdES)
        }

      // Odd addresses fault before memory is touched; with only lanes 0 or 2 left, a halfword
      // never spans two words.
      if((address & 0x00000001) != 0)
        throw new MIPSException(ExcCode.AdES)

      try {
        // Example: address 0x1006 gives lane 2, clearing bits 31..16 and placing the low halfword
        // of rt there.
        val word = dp.memory(address)
        // replace the addressed halfword lane of the word with the low halfword of rt
        word <-- ((b: Int, w: Int) => w & ~(0x0000ffff << (b << 3)) |
                                      (dp.stage(Stage.M).registers(rt) & 0x0000ffff) << (b << 3))(address & 3, word)
        (0, RegDstInfo.NO_DST)
      } catch {
        case e: ArrayIndexOutOfBoundsException =>
          throw new MIPSException(ExcCode.AdES)
      }
    }

    case Stage.W =>
      _ => (0, RegDstInfo.NO_DST)
  }

  override def display: String = "sh $%s, %s($%s)".format(rt, offset, base)
}

object Sh extends Parsable {
  private val pattern = """101001(.{5})(.{5})(.{16})""".r

  /*
  SH:
     31    26 25   21 20   16 15                0
    |101001|5 bits |5 bits |       16 bits       |

 */

  /**
    * Get an instruction interpretation of given binary,
    * if the binary can be interpreted as that instruction.
    *
    * @param code 32 bits integer code
    * @return Data of the instruction that can be interpreted as given code
    */
  override def parse(code: InstructionCode): Option[Instruction] = stringify(code) match {
    case pattern(base, rt, offset) =>
      // Offset is sign-extended; base and rt are unsigned register numbers.
      Some(new Sh(stringToBin32String(rt).U, stringToBin32String(offset).S, stringToBin32String(base).U))
    case _ => None
  }
}
