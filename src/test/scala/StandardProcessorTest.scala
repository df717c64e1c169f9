import exceptions.MIPSException.ExcCode
import exceptions.MIPSUBError.ErrCode
import exceptions.{MIPSException, MIPSUBError}
import instructions.Instruction
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import pipeline.{Forwarding, Stalling}

import scala.collection.mutable.ListBuffer

class StandardProcessorTest {
  private val parser = Instruction.parse(None)

  private def processor(words: Int*)(print: String => Unit = _ => ()) =
    new StandardProcessor(parser, 0x3000, 0, 0x4000, 0x100, words.toArray, print)

  private def cycles(words: Int*): Int = processor(words: _*)().run()

  @Test def simulatesEveryGroup(): Unit = {
    val program = Seq(
      0x34010007, // ori $1, $0, 0x7
      0x2402fffd, // addiu $2, $0, -3
      0x00221821, // addu $3, $1, $2
      0x00222023, // subu $4, $1, $2
      0x00242824, // and $5, $1, $4
      0x00243025, // or $6, $1, $4
      0x00243826, // xor $7, $1, $4
      0x00004027, // nor $8, $0, $0
      0x00014900, // sll $9, $1, 4
      0x00025702, // srl $10, $2, 28
      0x00025843, // sra $11, $2, 1
      0x0041602a, // slt $12, $2, $1
      0x0041682b, // sltu $13, $2, $1
      0x3c0e1234, // lui $14, 0x1234
      0xac020000, // sw $2, 0($0)
      0xa0010005, // sb $1, 5($0)
      0xa401000a, // sh $1, 10($0)
      0x800f0000, // lb $15, 0($0)
      0x90100000, // lbu $16, 0($0)
      0x84110002, // lh $17, 2($0)
      0x94120002, // lhu $18, 2($0)
      0x8c130008, // lw $19, 8($0)
      0x00410018, // mult $2, $1
      0x0000a012, // mflo $20
      0x0000a810, // mfhi $21
      0x0081001a, // div $4, $1
      0x0000b012, // mflo $22
      0x0000b810, // mfhi $23
      0x10210002, // 0x3070: beq $1, $1, 2 (to 0x307c)
      0x24180001, // addiu $24, $0, 1 (delay slot)
      0x24180063, // addiu $24, $0, 99 (skipped)
      0x0c000c24, // 0x307c: jal 0x3090
      0x24190005, // addiu $25, $0, 5 (delay slot)
      0x381b30a4, // 0x3084: xori $27, $0, 0x30a4
      0x0360d009, // jalr $26, $27
      0x00000000, // nop (delay slot)
      0x03e00008, // 0x3090: jr $31
      0x241d0009, // addiu $29, $0, 9 (delay slot)
      0x241c0042, // addiu $28, $0, 66 (skipped)
      0x241c0042, // addiu $28, $0, 66 (skipped)
      0x241c0042, // addiu $28, $0, 66 (skipped)
      0x08000c2c, // 0x30a4: j 0x30b0
      0x241e0003, // addiu $30, $0, 3 (delay slot)
      0x241e0064, // addiu $30, $0, 100 (skipped)
      0x00000000  // 0x30b0: nop
    )
    val printed = ListBuffer[String]()
    val cpu = processor(program: _*)(printed += _)
    cpu.run()
    assertEquals(List(0, 7, -3, 4, 10, 2, 15, 13, -1, 0x70, 0xf, -2, 1, 0, 0x12340000, -3, 0xfd, -1, 0xffff,
      0x70000, -21, -1, 1, 3, 1, 5, 0x3090, 0x30a4, 0, 9, 3, 0x3084), cpu.dumpRegFile())
    assertEquals(List(-3, 0x700, 0x70000, 0), cpu.dumpDataMem().take(4))
    Seq("$ 1 <- 00000007", "*00000004 <- 00000700", "#HI <- ffffffff", "#LO <- ffffffeb")
      .foreach(line => assertTrue(printed.exists(_.endsWith(line)), line))

    // A breakpoint stops once that address reaches W, before it writes back.
    val stopped = processor(program: _*)()
    assertEquals(6, stopped.run(Some(0x3008)))
    assertEquals(List(0, 7, -3, 0), stopped.dumpRegFile().take(4))
  }

  @Test def faults(): Unit = {
    def fault(words: Int*): Exception = assertThrows(classOf[Exception], () => cycles(words :+ 0: _*))
    def code(words: Int*): Any = fault(words: _*) match {
      case e: MIPSException => e.excCode
      case e: MIPSUBError => e.errCode
    }
    val lui = 0x3c018000 // lui $1, 0x8000
    assertEquals(ExcCode.Ov, code(lui, 0x00211020)) // add $2, $1, $1
    assertEquals(ExcCode.Ov, code(lui, 0x2022ffff)) // addi $2, $1, -1
    assertEquals(ExcCode.Ov, code(lui, 0x00011022)) // sub $2, $0, $1
    assertEquals(ExcCode.AdEL, code(0x8c020002)) // lw $2, 2($0)
    assertEquals(ExcCode.AdEL, code(0x80020100)) // lb $2, 0x100($0)
    assertEquals(ExcCode.AdES, code(0xa4020001)) // sh $2, 1($0)
    assertEquals(ExcCode.AdES, code(0xac020100)) // sw $2, 0x100($0)
    assertEquals(ErrCode.DivZero, code(0x0020001a)) // div $1, $0
    assertEquals(ErrCode.JalrSame, code(0x00200809)) // jalr $1, $1
    assertEquals(ErrCode.DoubleDelay, code(0x10000001, 0x10000001)) // beq $0, $0, 1 twice
  }

  @Test def stallsOnlyWhereForwardingCannotServe(): Unit = {
    val (ori, addu, lw, beq, nop) = (0x34010001, 0x00211021, 0x8c010000, 0x10200001, 0)
    // ori $1, $0, 1; addu $2, $1, $1; lw $1, 0($0); beq $1, $0, 1. N words take N + 3 cycles unstalled.
    assertEquals(6, cycles(ori, addu, nop)) // E result forwarded
    assertEquals(7, cycles(lw, addu, nop)) // load result only at W
    assertEquals(8, cycles(ori, beq, nop, nop)) // branch reads in D
    assertEquals(9, cycles(lw, beq, nop, nop))
    Stalling.dumpYielded()
    assertEquals(12, cycles(0x00000018, 0x00000810, nop)) // mult $0, $0; mfhi $1 waits for the unit
    assertEquals(List.fill(6)(None), Stalling.dumpYielded().map(_.cause))

    val slow = new SlowProcessor(parser)(0x3000, 0, 0x4000, 0x100)(Array(ori, addu, nop))
    assertEquals(9, slow.run())
  }

  @Test def registerZeroStaysZero(): Unit = {
    Forwarding.dumpReceived()
    val cpu = processor(0x34000005, 0x00000821, 0)() // ori $0, $0, 5; addu $1, $0, $0
    cpu.run()
    assertEquals(List(0, 0), cpu.dumpRegFile().take(2))
    assertEquals(Nil, Forwarding.dumpReceived())
  }
}
