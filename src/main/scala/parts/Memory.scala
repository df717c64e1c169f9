/*
 * Word memory built from registers, seeded from a template, reporting each write through out.
 */
package parts

import core._

class Memory(
  val baseAddress: Int,
  val size: Int,
  out: (Int, Int) => Unit,
  val template: Array[Int] = Array()
) {
  private val memory = Array.tabulate(size >> 2) { i => new Register(if (i < template.length) template(i) else 0) {
    override def <--(value: Int) {
      super.<--(value)
      out(baseAddress + (i << 2), value)
    }
  }}
  /**
   * With base 0x1000, address 0x1006 maps to word 1, because the low two bits are dropped.
   */
  def apply(address: Int): FlipFlop[Int] = memory((address - baseAddress) >> 2)
}
