/*
 * A clocked register of printer records: writes through <-- accumulate in a pending buffer,
 * clock() moves them into the buffer apply() reads, and reset() only sets a flag that clears both
 * at the next clock.
 */
package pipeline

import core.{FlipFlop, UpdateWithClockAndReset}

class VirtualInfoStage extends UpdateWithClockAndReset with FlipFlop[List[VirtualPrinter.PrinterInfo]]  {

  import VirtualPrinter._

  private val current  = scala.collection.mutable.ListBuffer[PrinterInfo]()

  private val next: scala.collection.mutable.ListBuffer[PrinterInfo] = scala.collection.mutable.ListBuffer[PrinterInfo]()

  override def apply(): List[PrinterInfo] = current.toList

  override def clock(): Unit = {
    if(rst) {
      current.clear()
      next.clear()
      rst = false
    } else {
      current.clear()
      next.toList match {
        case Nil =>
        case i :: Nil => current += i
        // With two or more records, NilPrinterInfo placeholders are dropped, but a single record
        // is kept as is, so [nil] stays [nil].
        case l => current ++= l.filterNot(_.isInstanceOf[NilPrinterInfo])
      }
      next.clear()
    }
  }

  private var rst: Boolean = false
  override def reset(): Unit = rst = true

  override def `<--`(value: List[PrinterInfo]): Unit = next ++= value

  def `<--`(printerInfo: PrinterInfo): Unit = next += printerInfo
}
