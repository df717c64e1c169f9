/*
 * Clocked register: writes with <-- are staged and appear on the next enabled clock, <~~ sets the
 * value at once, and reset restores the initial value and enable on the next clock.
 */
package core

class Register[T](val initValue: T, val defaultEn: Boolean = true) extends UpdateWithClockAndReset with FlipFlop[T] {
  private var value, next = initValue
  private var en = defaultEn
  private var rst = false

  def enable(): Unit = {
    en = true
  }

  def disable(): Unit = {
    en = false
  }

  def ==(that: Register[T]): Boolean = {
    value == that.value
  }

  def ==(that: T): Boolean = {
    value == that
  }

  def !=(that: Register[T]): Boolean = {
    value != that.value
  }

  def !=(that: T): Boolean = {
    value != that
  }

  override def <--(value: T): Unit = {
    next = value
  }

  def <~~(value: T): Unit = {
    this.value = value
    next = value
  }

  override def apply(): T = value

  /**
   * A disable lasts a single clock, because a disabled clock keeps the value and restores en to
   * defaultEn.
   */
  override def clock(): Unit = {
    if (rst) {
      value = initValue
      next = initValue
      en = defaultEn
      rst = false
    } else if (en) value = next
    else en = defaultEn
  }

  override def reset(): Unit = {
    rst = true
  }

  override def toString: String = f"$value"
}
