/*
 * These are the records pipeline stages emit for tracing. Each one captures the cycle when it is
 * built and renders itself as optional text. It then hands pc, instruction, cycle and text to a
 * printer's callback.
 */
package pipeline

import core.{FlipFlop, UpdateWithClockAndReset}
import instructions.Instruction

class VirtualPrinter(val print: (Int, Instruction, Int, Option[String]) => Unit) {

}

object VirtualPrinter {
  abstract class PrinterInfo(val pc: Int, val instr: Instruction) {
    /**
     * Sampled at construction, so the record reports its creation cycle, not its printing cycle.
     */
    protected val cycle = FlipFlop.flipFlopToValue(UpdateWithClockAndReset.cycle)
    def stringify: Option[String]
    override def toString: String = stringify.getOrElse("")
    final def -->(printer: VirtualPrinter): Unit = {
      // Reference inequality: only the NOP instance itself is skipped.
      if(instr ne Instruction.NOP)
        printer.print(pc, instr, cycle, stringify)
    }
  }

  class RegFilePrinterInfo(pc: Int, ins: Instruction, val ind: Int, val value: Int) extends PrinterInfo(pc, ins) {
    /**
     * E.g. ind 3, value 255 gives "$ 3 <- 000000ff".
     */
    override def stringify = Some("$%2d <- %08x".format(ind, value))
  }

  class DataMemPrinterInfo(pc: Int, ins: Instruction, val addr: Int, val value: Int) extends PrinterInfo(pc ,ins) {
    override def stringify = Some("*%08x <- %08x".format(addr, value))
  }

  class MDUHiLoPrinterInfo(pc: Int, ins: Instruction, val tar: MDUHiLoPrinterInfo.Target.Value, val value: Int) extends PrinterInfo(pc, ins) {
    override def stringify = Some("#%s <- %08x".format(tar.toString, value))
  }

  object MDUHiLoPrinterInfo {
    object Target extends Enumeration {
      type Target = Value
      val HI, LO = Value
    }
  }

  class NilPrinterInfo(pc: Int, ins: Instruction) extends PrinterInfo(pc, ins) {
    /**
     * None renders as an empty string and marks a placeholder.
     */
    override def stringify: Option[String] = None
  }
}
