/*
 * Records one register-forwarding event: the register's old and new values with their stages, plus
 * the pc and instruction in the D, E, M and W stages. An event joins the shared companion list
 * only when receive is called, and dumpReceived hands back and clears that list. toString renders
 * an event as JSON, and equality looks only at the four instructions.
 */
package pipeline

import instructions.Instruction
import parts.DataPath
import pipeline.RegInfo.RegWithStage

class Forwarding(val src: (Int, DataPath.Stage.Stage, RegWithStage),
                 val dst: (Int, DataPath.Stage.Stage, RegWithStage),
                 val instrD: (Int, Instruction),
                 val instrE: (Int, Instruction),
                 val instrM: (Int, Instruction),
                 val instrW: (Int, Instruction)) {
  import Forwarding._
  /**
   * False when the forwarded value equals the one already present, e.g. both 0x10, meaning the
   * forward changed nothing.
   */
  val valid: Boolean = src._1 != dst._1

  def receive(): Unit = {
    received += this
  }

  override def toString: String =
    f"""{
       |    "valid": $valid%s,
       |    "forward": {
       |        "reg": ${src._3.reg}%s,
       |        "old": {
       |            "stage": "${dst._2.toString.toLowerCase}%s",
       |            "value": "0x${dst._1}%08x"
       |        },
       |        "new": {
       |            "stage": "${src._2.toString.toLowerCase}%s",
       |            "value": "0x${src._1}%08x"
       |        }
       |    },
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
   * Ignores pcs and the src/dst tuples, so two forwards over the same instruction mix compare
   * equal; hashCode XORs the same four instruction hashes to stay consistent with this.
   */
  override def equals(obj: Any): Boolean = obj match {
    case forwarding: Forwarding =>
      instrD._2 == forwarding.instrD._2 && instrE._2 == forwarding.instrE._2 && instrM._2 == forwarding.instrM._2 && instrW._2 == forwarding.instrW._2
    case _ => false
  }

  override def hashCode(): Int =
    instrD._2.hashCode() ^ instrE._2.hashCode() ^ instrM._2.hashCode() ^ instrW._2.hashCode()
}

object Forwarding {
  /**
   * Shared by all instances; dumpReceived returns a snapshot and empties it, so a second call with
   * no receive in between returns an empty list.
   */
  private val received = collection.mutable.ListBuffer[Forwarding]()
  def dumpReceived(): List[Forwarding] = {
    val res = received.toList
    received.clear()
    res
  }
}
