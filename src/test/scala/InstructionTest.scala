/*
 * Checks the decoder that Instruction.parse returns. Each word maps to an Instruction whose
 * display is assembly text, an unknown opcode raises MIPSException with RI, and an extra Parsable
 * that also matches a word raises DuplicatedCode.
 */
import exceptions.MIPSException.ExcCode
import exceptions.MIPSUnrealizableError.UrrCode
import exceptions.{MIPSException, MIPSUnrealizableError}
import instructions.{Instruction, Parsable}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import utils.Bin32._

class InstructionTest {
  @Test def decodesEachFormat(): Unit = {
    val parse = Instruction.parse(None)
    Seq(
      0x00221821 -> "addu $3, $1, $2",
      0x2402fffd -> "addiu $2, $0, -3",
      0x381b30a4 -> "xori $27, $0, 0x30a4",
      0x00025843 -> "sra $11, $2, 1",
      0x8fa2fffc -> "lw $2, -4($29)",
      0x1022fffd -> "beq $1, $2, -3",
      0x0c000c24 -> "jal 0x#0003090",
      0x03e00008 -> "jr $31",
      0x0000a810 -> "mfhi $21"
    ).foreach { case (code, text) => assertEquals(text, parse(code).display) }
    assertEquals(ExcCode.RI, assertThrows(classOf[MIPSException], () => parse(0xfc000000)).excCode)

    // This extra parser claims every word, so word 0 is matched twice.
    val overlapping = Instruction.parse(Some(new Parsable {
      override def parse(code: Int): Option[Instruction] = Some(Instruction.NOP)
    }))
    assertEquals(UrrCode.DuplicatedCode,
      assertThrows(classOf[MIPSUnrealizableError], () => overlapping(0)).urrCode)
  }

  /**
   * -2 has bit 31 set, so the unsigned parse must give back the same 32-bit pattern.
   */
  @Test def parsesUnsignedBinaryWithBit31Set(): Unit =
    assertEquals(-2, stringify(-2).U)
}
