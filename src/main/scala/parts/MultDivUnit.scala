/*
 * Models a multiply/divide unit whose HI/LO results appear only after a configured delay. start
 * computes the full product, or remainder and quotient, at once into tempRes, records the issuing
 * pc and instruction, marks busy and arms the counter. When the counter's callback fires, it
 * clears busy and copies tempRes into the result registers, whose writes are reported through out.
 * hi and lo read through the swap flag, which start resets and swapHiLo toggles.
 */
package parts

import core.Counter
import core.FlipFlop.flipFlopToValue
import core.Register
import exceptions.MIPSUBError
import exceptions.MIPSUBError.ErrCode
import instructions.Instruction
import parts.MultDivUnit.Operation
import parts.MultDivUnit.Operation.Operation
import pipeline.VirtualPrinter.MDUHiLoPrinterInfo

class MultDivUnit (val multCycle:Int, val divCycle: Int,
                   private val pc: Register[Int],
                   private val instr: Register[Instruction],
                   private val out: (Int,Instruction,MDUHiLoPrinterInfo.Target.Target,Int)=>Unit) {
  // While busy, writes are reported with the pc and instruction that started the operation
  private val result = (new Register[Int](0) {
    override def <--(value: Int): Unit = {
      super.<--(value)
      if (busy)
        out(pcValue, instruction, MDUHiLoPrinterInfo.Target.HI, value)
      else
        out(pc, instr, MDUHiLoPrinterInfo.Target.HI, value)
    }
  }, new Register[Int](0) {
    override def <--(value: Int): Unit = {
      super.<--(value)
      if(busy)
        out(pcValue, instruction, MDUHiLoPrinterInfo.Target.LO, value)
      else
        out(pc, instr, MDUHiLoPrinterInfo.Target.LO, value)
    }
  })
  private val tempRes = (new Register[Int](0), new Register[Int](0))
  private var start: Boolean = false
  val busy = new Register[Boolean](false)
  /**
   * Runs when the counter reaches the end value set in start, and publishes the buffered HI/LO
   * pair.
   */
  private val counter: Counter = new Counter(()=>{
    start = false
    busy <-- false
    result._1 <-- tempRes._1
    result._2 <-- tempRes._2
  })

  private var pcValue = 0
  private var instruction:Instruction = Instruction.NOP

  /**
   * Reads go through swap, so after swapHiLo the two registers trade roles until the next start.
   */
  def hi: Register[Int] = if(!swap) result._1 else result._2
  def lo: Register[Int] = if(!swap) result._2 else result._1
  def isStart: Boolean = start
  def start(value: (Int,Int), operation: Operation): Unit = {

    pcValue = pc
    instruction = instr

    start = true
    busy <-- true
    swap <-- false

    counter.enable()
    counter.setEnd(
      operation match {
        case Operation.MULT | Operation.MULTU => multCycle - 1
        case Operation.DIV | Operation.DIVU => divCycle - 1
      }
    )

    operation match {
      case Operation.MULT =>
        val res = value._1.toLong * value._2.toLong
        // For 3 times -1, res is -3L, and >>> 32 leaves 0xFFFFFFFF, so HI is -1 and LO is -3.
        tempRes._1 <-- (res >>> 32).toInt
        tempRes._2 <-- res.toInt

      case Operation.MULTU =>
        // operands zero-extended to 64 bits
        val res = (value._1.toLong << 32 >>> 32) * (value._2.toLong << 32 >>> 32)
        // For -1 times 2 this gives 0x1FFFFFFFE, so HI is 1 and LO is -2.
        tempRes._1 <-- (res >>> 32).toInt
        tempRes._2 <-- res.toInt

      case Operation.DIV =>
        if(value._2 == 0) throw new MIPSUBError(ErrCode.DivZero)
        val (rem, quo) = (value._1 % value._2, value._1 / value._2)
        // HI receives the remainder and LO the quotient; Int % and / truncate toward zero, so -7
        // divided by 2 gives HI -1 and LO -3.
        tempRes._1 <-- rem
        tempRes._2 <-- quo

      case Operation.DIVU =>
        if(value._2 == 0) throw new MIPSUBError(ErrCode.DivZero)
        val (a,b) = (value._1.toLong<<32>>>32, value._2.toLong<<32>>>32)
        val (rem, quo) = ((a % b).toInt, (a / b).toInt)
        tempRes._1 <-- rem
        tempRes._2 <-- quo
    }
  }

  private val swap = new Register[Boolean](false)
  def swapHiLo(): Unit = {
    swap <-- !swap
  }
}

object MultDivUnit {
  object Operation extends Enumeration {
    type Operation = Value

    val MULT: Operation = Value(0)
    val MULTU: Operation = Value(1)
    val DIV: Operation = Value(2)
    val DIVU: Operation = Value(3)
  }
}
