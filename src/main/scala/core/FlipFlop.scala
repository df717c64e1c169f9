/*
 * Writable value cell that implicitly converts to its current value.
 */
package core

import scala.reflect.ClassTag

trait FlipFlop[T] {
  def <--(value: T): Unit

  def apply(): T
}

object FlipFlop {
  implicit def flipFlopToValue[T: ClassTag](flipFlop: FlipFlop[T]): T = {
    flipFlop()
  }
}
