/*
 * Models the MIPS lb instruction: the companion object matches the word's binary text against the
 * lb opcode and builds an instance, and exec returns one function per pipeline stage. Decode
 * advances the program counter, memory loads one sign-extended byte, and writeback returns the
 * value carried into that stage.
 */
package instructions

import core._
import utils._
import utils.Bin32._
import parts._
import parts.DataPath._
import pipeline._
import exceptions._

object Lb extends Parsable {
  private val pattern = """100000(.{5})(.{5})(.{16})""".r
  def parse(code: Int): Option[Instruction] = stringify(code) match {
    case pattern(base, rt, offset) =>
      Some(new Lb(rt.U, offset.S, base.U))
    case _ => None
  }
}

class Lb(val rt: Int, val offset: Int, val base: Int) extends Instruction {
  import RegInfo._
  import FlipFlop._
  import OverflowDetector._
  import MIPSException._

  /**
   * Declares that base must be available by the execute stage.
   */
  val regUse = RegUseInfo(base -> Stage.E)
  def exec(stage: Stage.Value): DataPath => (Int, RegDstInfo) = stage match {
    case Stage.D => dp =>
      // advance the program counter to the next word
      dp.programCounter <-- ((dp.programCounter: Int) + 4)
      (0, RegDstInfo(rt -> Stage.W))
    case Stage.E => _ => (0, RegDstInfo(rt -> Stage.W))
    case Stage.M => dp =>
      val baseAddr: Int = dp.stage(Stage.M).registers(base)
      // The byte is picked low-first within the word: address 0x1002 gives a shift of (2 << 3) =
      // 16, so bits 16 to 23 are kept. An overflowing base plus offset or an out-of-range memory
      // index both become an AdEL exception.
      val address =
        try { baseAddr +? offset }
        catch { case _: OverflowException => throw new MIPSException(ExcCode.AdEL) }
      // pick the addressed byte out of the word and sign-extend it
      try { (signedExtend(((dp.memory(address): Int) >> (((address: Int) & 3) << 3)) & 0xff, 8), RegDstInfo(rt -> Stage.W)) }
      catch { case _: java.lang.ArrayIndexOutOfBoundsException => throw new MIPSException(ExcCode.AdEL) }
    case Stage.W => dp => (dp.stage(Stage.W).result, RegDstInfo(rt -> Stage.W))
  }
  def display(): String = f"lb $$$rt, $offset($$$base)"
}
