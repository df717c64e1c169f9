/*
 * Decodes and runs the zero-extending halfword load, following the same stage sequence as the
 * signed load. The companion object turns a matching bit string into an Lhu with base, rt and
 * offset fields. Decode steps the program counter by 4. The memory stage forms base plus offset,
 * rejects overflowing or odd addresses and reads the halfword. Writeback passes that value on for
 * rt.
 */
package instructions

import instructions.Instruction.InstructionCode
import parts.DataPath
import pipeline.RegInfo._
import utils.Bin32._
import utils.OverflowDetector._
import parts.DataPath.Stage
import exceptions.MIPSException
import exceptions.MIPSException.ExcCode

object Lhu extends Parsable{
  /**
   * The opcode bits differ from the signed load's; the field order is base, rt, then offset.
   */
  private val pattern = """100101(.{5})(.{5})(.{16})""".r
  override def parse(code:InstructionCode):Option[Instruction] =
    stringify(code) match{
      case pattern(base, rt, offset) => Some(new Lhu(
        rt = rt.U,
        offset = offset.S,
        base = base.U
      ))
      case _ => None
    }
}

class Lhu(
  val rt:Int,
  val offset:Int,
  val base:Int
) extends Instruction {
  /**
   * Only base is read as a source; rt is a destination and appears in RegDstInfo instead.
   */
  override val regUse:RegUseInfo = RegUseInfo(
    base -> Stage.E
  )
  override def exec(stage: Stage.Value): DataPath => (Int, RegDstInfo) =
    stage match {
      case Stage.D =>
        dp => {
          dp.programCounter <-- dp.programCounter + 4
          (
            0,
            RegDstInfo(
              rt -> Stage.W
            )
          )
        }
      case Stage.E => _ => {
        (
          0,
          RegDstInfo(
            rt -> Stage.W
          )
        )
      }
      case Stage.M =>
        dp => (
          {
            val address = try {
              (dp.stage(Stage.M).registers(base): Int) +? offset
            } catch {
              case _:OverflowException => throw new MIPSException(ExcCode.AdEL)
            }
            // A set low bit means the halfword is not two-byte aligned, which raises AdEL.
            if ((address & 1) != 0) {
              throw new MIPSException(ExcCode.AdEL)
            }
            // With the same word 0x80011234 and an address ending in binary 10, the result is
            // 0x00008001, because the mask clears any sign bits the arithmetic shift brought in.
            try {
              // pick the halfword at the byte offset within the word, zero-extended
              ((b:Int, w:Int) => (w >> (b << 3)) & 0xFFFF)(address & 3, dp.memory(address))
            } catch {
              // A read outside the memory array is likewise reported as an address error on load.
              case _:ArrayIndexOutOfBoundsException => throw new MIPSException(ExcCode.AdEL)
            }
          },
          RegDstInfo(rt -> Stage.W)
        )
      case Stage.W =>
        dp => (
          dp.stage(Stage.W).result,
          RegDstInfo(rt -> Stage.W)
        )
    }
  override def display: String = "lhu $%s, %s($%s)".format(rt, offset, base)
}
