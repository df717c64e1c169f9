/*
 * Decodes and runs the sign-extending halfword load. The companion object matches the
 * instruction's bit string against the opcode pattern and builds an Lh from the base, rt and
 * offset fields. In decode the instruction advances the program counter. In memory it computes,
 * checks and reads the address. Writeback returns the memory-stage result as rt's new value.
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

object Lh extends Parsable {
  /**
   * The groups capture base, rt and offset in that bit order, so the case below binds them in the
   * same order.
   */
  private val pattern = """100001(.{5})(.{5})(.{16})""".r
  override def parse(code: InstructionCode): Option[Instruction] =
    stringify(code) match{
      case pattern(base, rt, offset) => Some(new Lh(
        rt = rt.U,
        offset = offset.S,
        base = base.U
      ))
      case _ => None
    }
}

class Lh(
  val rt:Int,
  val offset:Int,
  val base:Int
) extends Instruction {
  override val regUse:RegUseInfo = RegUseInfo(
    base -> Stage.E
  )
  override def exec(stage: Stage.Value): DataPath => (Int, RegDstInfo) =
    stage match {
      case Stage.D =>
        dp => {
          // Only the decode stage moves the program counter on by one four-byte instruction.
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
            // An overflowing base-plus-offset sum is raised as an address error on load rather
            // than an arithmetic fault.
            val address = try {
              (dp.stage(Stage.M).registers(this.base): Int) +? this.offset
            } catch {
              case _:OverflowException => throw new MIPSException(ExcCode.AdEL)
            }
            if ((address & 1) != 0) {
              throw new MIPSException(ExcCode.AdEL)
            }
            // The byte offset times eight selects the shift: for an address ending in binary 10
            // the shift is 16, so word 0x80011234 yields 0x8001, sign-extended to 0xFFFF8001.
            try {
              // pick the halfword at the byte offset within the word and sign-extend it
              ((b:Int, w:Int) => signedExtend((w >> (b << 3)) & 0xFFFF, 16))(address & 3, dp.memory(address))
            } catch {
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
  override def display: String = "lh $%s, %s($%s)".format(rt, offset, base)
}
