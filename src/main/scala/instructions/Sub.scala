/*
 * Models the MIPS sub instruction for a pipelined datapath and decodes it from a 32-bit word. At
 * stage D it advances the program counter by 4, at E it subtracts rt from rs with overflow
 * checking, and at M and W it passes the stored stage result along. Every stage reports rd as the
 * destination, tagged with Stage.M.
 */
package instructions

import exceptions.MIPSException
import exceptions.MIPSException.ExcCode
import parts.DataPath.Stage
import core.FlipFlop.flipFlopToValue
import parts.DataPath
import pipeline.RegInfo._
import utils.OverflowDetector.{exactIntToInt, intToExactInt}
import utils.OverflowDetector.OverflowException
import utils.Bin32
import utils.Bin32.stringToBin32String

class Sub(val rd: Int, val rs: Int, val rt: Int) extends Instruction{
  /**
   * Both source registers are read at stage E, where the subtraction happens.
   */
  override val regUse = RegUseInfo(rs -> Stage.E, rt -> Stage.E)

  override def exec(stage: Stage.Value): DataPath => (Int, RegDstInfo) = stage match {
    case Stage.D => dp =>
      dp.programCounter <-- dp.programCounter + 4
      (0, RegDstInfo(rd -> Stage.M))
    case Stage.E => dp =>
      val op1: Int = dp.stage(Stage.E).registers(rs)
      val op2: Int = dp.stage(Stage.E).registers(rt)
      val res = try {
        // The imported implicit conversions wrap the operands so that -? raises OverflowException
        // on signed overflow and converts back to Int.
        op1 -? op2
      }
      catch {
        // A signed overflow becomes a MIPS arithmetic-overflow exception instead of a wrapped
        // value.
        case e: OverflowException => throw new MIPSException(ExcCode.Ov)
      }
      (res: Int, RegDstInfo(rd -> Stage.M))
    case Stage.M => dp =>
      (dp.stage(Stage.M).result: Int, RegDstInfo(rd -> Stage.M))
    case Stage.W => dp =>
      (dp.stage(Stage.W).result: Int, RegDstInfo(rd -> Stage.M))
  }

  override def display: String = "sub $%s, $%s, $%s".format(rd, rs, rt)
}

object Sub extends Parsable{
  /**
   * Captures rs, rt and rd in that order, then requires shamt 00000 and funct 100010.
   */
  private val pattern = """000000(.{5})(.{5})(.{5})00000100010""".r

  override def parse(code: Int): Option[Instruction] = {
    Bin32.stringify(code) match {
      case null => None
      // The captures are reordered because the constructor takes rd first.
      case pattern(rs, rt, rd) => Some(new Sub(rd.U, rs.U, rt.U))
      case _ => None
    }
  }
}
