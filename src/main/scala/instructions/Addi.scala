package instructions

import core.FlipFlop._
import exceptions._
import parts.DataPath._
import parts._
import pipeline._
import utils.Bin32._
import utils.OverflowDetector
import utils.OverflowDetector._

/**
  * This class implements the `addi` instruction and its execution through all 5 stages of MIPS CPU.
  *
  * @constructor create a `addi` instruction with register numbers and the immediate.
  * @param rt destination register number
  * @param rs first operand register number
  * @param imm sign-extended immediate
  */
class Addi(val rt: Int, val rs: Int, val imm: Int) extends Instruction {

  /**
    * This variable stores register usage information for data hazard detection.
    */
  override val regUse = RegInfo.RegUseInfo(rs -> Stage.E)

  /**
    * Simulate `addi` instruction execution in the given stage of MIPS CPU.
    *
    * @param stage which stage of the instruction execution
    * @return a function from the current data path to the value to write and the destination register information
    */
  override def exec(stage: Stage.Value): DataPath => (Int, RegInfo.RegDstInfo) = stage match {
    /* `addi` instruction does nothing but PC <- PC + 4 in Instruction Fetch Stage, so we leave it out. */

    /* `addi` instruction does nothing but PC <- PC + 4 in Instruction Decode Stage. */
    case Stage.D =>
      (dp: DataPath) => {
        // The program counter advances in Decode, so the next sequential fetch already sees PC +
        // 4.
        dp.programCounter <-- dp.programCounter + 4

        // we don't care the return value in this stage, so we return a 0 to the register #0.
        (0, RegInfo.RegDstInfo(rt -> Stage.M))
      }

    /* `addi` instruction executes in Execute Stage. */
    case Stage.E =>
      (dp: DataPath) => {
        // Only rs is read, from the Execute-stage copy, which matches regUse naming rs alone for
        // Stage.E.
        val op1: Int = dp.stage(Stage.E).registers(rs)

        // Yes, I mean to detect overflow.
        import OverflowDetector.intToExactInt
        // Signed overflow becomes a MIPS Ov exception, for example 0x7FFFFFFF + 1. Because the
        // exception is thrown, rt is never written.
        val res = try {
          op1 +? imm

        } catch {
          case _: OverflowException => throw MIPSException(MIPSException.ExcCode.Ov)
        }

        (res, RegInfo.RegDstInfo(rt -> Stage.M))
      }

    /* `addi` instruction conducts no memory operation in Memory Stage, so we just forward the execution
     * result to the pipeline register of next stage. */
    case Stage.M =>
      (dp: DataPath) => (dp.stage(Stage.M).result, RegInfo.RegDstInfo(rt -> Stage.M))

    /* `addi` instruction writes the register file in Write Back Stage.
     * We pass the value from M stage to the register file. */
    case Stage.W =>
      (dp: DataPath) => (dp.stage(Stage.W).result, RegInfo.RegDstInfo(rt -> Stage.M))
  }

  /**
   * The immediate is already sign-extended, so it prints as signed decimal, e.g. "addi $2, $1,
   * -1".
   */
  override def display: String = f"addi $$$rt, $$$rs, $imm"
}

/**
  * Companion object of [[Addi]] used for instruction parsing.
  */
object Addi extends Parsable {

  /**
    * The pattern to match `addi` instruction.
    */
  private val pattern = "001000(.{5})(.{5})(.{16})".r

  /**
    * Parse the given machine code and deduce an instruction if it matches the pattern of `addi`.
    *
    * @param code the 32-bit machine code in Integer form
    * @return if the machine code matches `addi` pattern, an [[Instruction]] will be returned, or nothing will
    */
  override def parse(code: Int): Option[Instruction] = stringify(code) match {
    // The groups bind as rs, rt, imm, but the constructor takes rt first. The 16-bit immediate is
    // converted with .S, matching the sign-extended imm the class expects.
    case pattern(rs, rt, imm) => Some(new Addi(rt.U, rs.U, imm.S))
    case _ => None
  }
}
