/*
 * Models the MIPS store-word instruction inside a staged datapath and decodes it from a 32-bit
 * code: decode advances the program counter, and the memory stage adds offset to the base register
 * and writes register rt there.
 */
package instructions

import core.FlipFlop.flipFlopToValue
import exceptions.MIPSException
import parts.DataPath.Stage
import parts._
import pipeline.RegInfo.{RegDstInfo, RegUseInfo}
import utils.Bin32
import utils.Bin32.stringToBin32String
import utils.OverflowDetector._

/**
  * sw rt, offset(base)
  * Store Word
  */
class Sw(val rt: Int, val offset: Int, val base: Int) extends Instruction {
  /**
   * Base is needed by execute, but rt only by memory, when the store reads it.
   */
  override val regUse = RegUseInfo(base -> Stage.E, rt -> Stage.M)

  override def exec(stage: Stage.Value) = stage match {
    case Stage.D => dp => {
      dp.programCounter <-- dp.programCounter + 4

      (0, RegDstInfo.NO_DST)
    }
    case Stage.E => _ => (0, RegDstInfo.NO_DST)
    case Stage.M => dp => {
      val baseAddr: Int = dp.stage(Stage.M).registers(base)
      // An overflowing address sum, such as base 0x7FFFFFFF plus offset 4, raises AdES instead of
      // wrapping.
      val address = try baseAddr +? offset catch {
        case _: OverflowException => throw new MIPSException(MIPSException.ExcCode.AdES)
      }

      try dp.memory(address) <-- dp.stage(Stage.M).registers(rt) catch {
        case _: ArrayIndexOutOfBoundsException => throw new MIPSException(MIPSException.ExcCode.AdES)
      }

      (0, RegDstInfo.NO_DST)
    }
    case Stage.W => _ => (0, RegDstInfo.NO_DST)
  }

  override def display: String = "sw $%s, %s($%s)".format(rt, offset, base)
}

object Sw extends Parsable {
  /**
   * The bits are opcode 101011, then base, rt and a 16-bit offset; the offset is read signed and
   * the register numbers unsigned.
   */
  private val pattern = "101011(.{5})(.{5})(.{16})".r

  override def parse(code: Int) = Bin32.stringify(code) match {
    case pattern(base, rt, offset) =>
      Some(new Sw(rt.U, offset.S, base.U))
    case _ => None
  }
}
