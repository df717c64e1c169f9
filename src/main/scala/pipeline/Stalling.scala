/*
 * Records one pipeline stall: the pc and instruction in each of the D, E, M and W stages and the
 * optional stage that caused it. Each instance adds itself on construction to a shared list that
 * dumpYielded returns and clears, and toString renders it as JSON.
 */
package pipeline

import instructions.Instruction
import parts.DataPath.Stage.Stage

class Stalling(val instrD: (Int, Instruction),
               val instrE: (Int, Instruction),
               val instrM: (Int, Instruction),
               val instrW: (Int, Instruction),
               val cause: Option[Stage]) {
  import Stalling._

  // Runs in the constructor, so merely creating a Stalling logs it, unlike Forwarding, which waits
  // for receive.
  yielded += this

  override def toString: String =
    // A None cause prints as "none"; a pc of 255 prints as "0x000000ff", and a negative pc prints
    // as its 32-bit two's-complement hex.
    f"""{
       |    "cause": "${cause.getOrElse("none").toString.toLowerCase}%s",
       |    "view": {
       |        "d": {
       |            "pc": "0x${instrD._1}%08x",
       |            "instr": "${instrD._2.toString}%s"
       |        },
       |        "e": {
       |            "pc": "0x${instrE._1}%08x",
       |            "instr": "${instrE._2.toString}%s"
       |        },
       |        "m": {
       |            "pc": "0x${instrM._1}%08x",
       |            "instr": "${instrM._2.toString}%s"
       |        },
       |        "w": {
       |            "pc": "0x${instrW._1}%08x",
       |            "instr": "${instrW._2.toString}%s"
       |        }
       |    }
       |}""".stripMargin

  /**
   * As in Forwarding, only the four instructions are compared, ignoring pcs and cause.
   */
  override def equals(obj: Any): Boolean = obj match {
    case stalling: Stalling =>
      instrD._2 == stalling.instrD._2 && instrE._2 == stalling.instrE._2 && instrM._2 == stalling.instrM._2 && instrW._2 == stalling.instrW._2
    case _ => false
  }

  override def hashCode(): Int =
    instrD._2.hashCode() ^ instrE._2.hashCode() ^ instrM._2.hashCode() ^ instrW._2.hashCode()

}

object Stalling {
  private val yielded = collection.mutable.ListBuffer[Stalling]()
  def dumpYielded(): List[Stalling] = {
    val res = yielded.toList
    yielded.clear()
    res
  }
}
