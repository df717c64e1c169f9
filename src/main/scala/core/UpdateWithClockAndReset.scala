/*
 * Instances register themselves globally on construction. onClock clocks them all, including the
 * cycle register, whose staged increment applies in that same pass.
 */
package core

import scala.collection.mutable

trait UpdateWithClockAndReset {
  UpdateWithClockAndReset.all.addOne(this)

  def clock(): Unit

  def reset(): Unit
}

object UpdateWithClockAndReset {
  private val all = new mutable.ListBuffer[UpdateWithClockAndReset]
  val cycle = new Register[Int](0)

  def onClock(): Unit = {
    cycle <-- cycle() + 1
    all.foreach(_.clock())
  }

  def resetAll(): Unit = {
    all.foreach(_.reset())
  }
}
