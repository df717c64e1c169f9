/*
 * Once enabled, the counter steps once per clock; on reaching end it fires event, disables itself
 * and returns to zero. With end 2, the third enabled clock fires. Reset takes effect on the next
 * clock.
 */
package core

class Counter(event: () => Unit) extends UpdateWithClockAndReset {
  private var value: Int = 0
  private var end: Int = 0
  private var en: Boolean = false
  private var rst: Boolean = false

  def enable(): Unit = {
    en = true
  }

  def setEnd(end: Int): Unit = {
    this.end = end
  }

  override def clock(): Unit = {
    if (rst) {
      value = 0
      end = 0
      en = false
      rst = false
    } else if (en) {
      if (value == end) {
        event()
        en = false
        value = 0
      } else
        value += 1
    }
  }

  override def reset(): Unit = {
    rst = true
  }
}
