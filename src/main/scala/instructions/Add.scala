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
  * This class implements the `add` instruction and its execution through all 5 stages of MIPS CPU.
  *
  * @constructor create a `add` instruction with specific register numbers.
  * @param rd destination register number
  * @param rs first operand register number
  * @param rt second operand register number
  */
class Add(val rd: Int, val rs: Int, val rt: Int) extends Instruction {

  /**
    * This variable stores register usage information for data hazard detection.
    */
  override val regUse = RegInfo.RegUseInfo(rs -> Stage.E, rt -> Stage.E)

  /**
    * Simulate `add` instruction execution in the given stage of MIPS CPU.
    *
    * @param stage which stage of the instruction execution
    * @return a function from the current data path to the value to write and the destination register information
    */
  override def exec(stage: Stage.Value): DataPath => (Int, RegInfo.RegDstInfo) = stage match {
    /* `add` instruction does nothing but PC <- PC + 4 in Instruction Fetch Stage, so we leave it out. */

    /* `add` instruction does nothing but PC <- PC + 4 in Instruction Decode Stage. */
    case Stage.D =>
      (dp: DataPath) => {
        // The program counter advances in Decode, so the next sequential fetch sees PC + 4 before
        // this instruction reaches Execute.
        dp.programCounter <-- dp.programCounter + 4

        // we don't care the return value in this stage, so we return a 0 to the register #0.
        (0, RegInfo.RegDstInfo(rd -> Stage.M))
      }

    /* `add` instruction executes in Execute Stage. */
    case Stage.E =>
      (dp: DataPath) => {
        // Operands come from the Execute-stage copy of the registers, which matches regUse
        // declaring rs and rt as needed by Stage.E.
        val op1: Int = dp.stage(Stage.E).registers(rs)
        val op2: Int = dp.stage(Stage.E).registers(rt)

        // Yes, I mean to detect overflow.
        import OverflowDetector.intToExactInt
        // Signed overflow becomes a MIPS Ov exception, for example 0x7FFFFFFF + 1. Nothing is
        // returned, so no result reaches rd.
        val res = try {
          op1 +? op2

        } catch {
          case _: OverflowException => throw MIPSException(MIPSException.ExcCode.Ov)
        }

        (res, RegInfo.RegDstInfo(rd -> Stage.M))
      }

    /* `add` instruction conducts no memory operation in Memory Stage, so we just forward the execution
     * result to the pipeline register of next stage. */
    case Stage.M =>
      (dp: DataPath) => (dp.stage(Stage.M).result, RegInfo.RegDstInfo(rd -> Stage.M))

    /* `add` instruction writes the register file in Write Back Stage.
     * We pass the value from M stage to the register file. */
    case Stage.W =>
      (dp: DataPath) => (dp.stage(Stage.W).result, RegInfo.RegDstInfo(rd -> Stage.M))
  }

  /**
   * In an f-interpolator "$$" is a literal dollar sign, so this prints e.g. "add $3, $1, $2".
   */
  override def display: String = f"add $$$rd, $$$rs, $$$rt"
}

/**
  * Companion object of [[Add]] used for instruction parsing.
  */
object Add extends Parsable {

  /**
    * The pattern to match `add` instruction.
    */
  private val pattern = "000000(.{5})(.{5})(.{5})00000100000".r

  /**
    * Parse the given machine code and deduce an instruction if it matches the pattern of `add`.
    *
    * @param code the 32-bit machine code in Integer form
    * @return if the machine code matches `add` pattern, an [[Instruction]] will be returned, or nothing will
    */
  override def parse(code: Int): Option[Instruction] = stringify(code) match {
    // The groups bind in bit order (rs, rt, rd), while the constructor takes rd first. The fixed
    // low bits must match exactly, so a word with any other shift or function field is not an add.
    case pattern(rs, rt, rd) => Some(new Add(rd.U, rs.U, rt.U))
    case _ => None
  }
}
