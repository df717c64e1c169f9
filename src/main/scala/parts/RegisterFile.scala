package parts

import core.Register

class RegisterFile(private val out: (Int,Int)=>Unit) {
  private val regArray: Array[Register[Int]] = {
    // register 0 keeps its value; writes to it are only reported
    new Register[Int](0) {
      override def <--(value: Int): Unit = {
        out(0, value)
      }
    } +: (for(i <- 1 until 32) yield new Register[Int](0) {
      override def <--(value: Int): Unit = {
        super.<--(value)
        out(i, value)
      }
    }).toArray
  }
  /**
   * Only indices 0 to 31 exist; any other index throws ArrayIndexOutOfBoundsException.
   */
  def apply(index: Int): Register[Int] = regArray(index)
}
