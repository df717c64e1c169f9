/*
 * Models the MIPS lbu instruction with the same stage layout as lb: the companion object matches
 * the lbu opcode, decode advances the program counter, memory loads one byte and writeback returns
 * the value carried into that stage.
 */
package instructions

import core._
import utils._
import utils.Bin32._
import parts._
import parts.DataPath.Stage
import pipeline._
import exceptions._

object Lbu extends Parsable {
  private val pattern = """100100(.{5})(.{5})(.{16})""".r
  def parse(code: Int): Option[Instruction] = stringify(code) match {
    case pattern(base, rt, offset) =>
      Some(new Lbu(rt.U, offset.S, base.U))
    case _ => None
  }
}

class Lbu(val rt: Int, val offset: Int, val base: Int) extends Instruction {
  import RegInfo._
  import FlipFlop._
  import OverflowDetector._
  import MIPSException._

  val regUse = RegUseInfo(base -> Stage.E)
  def exec(stage: Stage.Value): DataPath => (Int, RegDstInfo) = stage match {
    case Stage.D => dp =>
      // advance the program counter to the next word
      dp.programCounter <-- ((dp.programCounter: Int) + 4)
      (0, RegDstInfo(rt -> Stage.W))
    case Stage.E => _ => (0, RegDstInfo(rt -> Stage.W))
    // Every stage reports rt as written in writeback, while base is read only here, from the
    // memory stage's register view.
    case Stage.M => dp =>
      val baseAddr: Int = dp.stage(Stage.M).registers(base)
      val address =
        // With the 0xff mask and no sign extension, a stored byte 0x80 loads as 128 rather than a
        // negative value. An overflowing sum or an out-of-range memory index both become AdEL.
        try { baseAddr +? offset }
        catch { case _: OverflowException => throw new MIPSException(ExcCode.AdEL) }
      // pick the addressed byte out of the word, zero-extended
      try { (((dp.memory(address): Int) >> (((address: Int) & 3) << 3)) & 0xff, RegDstInfo(rt -> Stage.W)) }
      catch { case _: java.lang.ArrayIndexOutOfBoundsException => throw new MIPSException(ExcCode.AdEL) }
    case Stage.W => dp => (dp.stage(Stage.W).result, RegDstInfo(rt -> Stage.W))
  }
  def display(): String = f"lbu $$$rt, $offset($$$base)"
}
