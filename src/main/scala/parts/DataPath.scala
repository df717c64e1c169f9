package parts

import core._
import DataPath.Stage.Stage

trait DataPath {

  /**
   * Instructions read stage(E), stage(M) and stage(W), so each must have an entry.
   */
  val stage: Map[Stage, StageRegister]
  val programCounter: Register[Int]
  val instrMem: Memory
  val registerFile: RegisterFile
  val multDivUnit: MultDivUnit
  val memory: Memory

  def nullifyDelayBranch(): Unit

}

object DataPath {

  /** Stages of the MIPS pipeline. */
  object Stage extends Enumeration {
    type Stage = Value
    /**
     * Declaration order D, E, M, W is the pipeline order that follows and follow assume.
     */
    val D, E, M, W = Value
    /** Mapping from a stage to the later stages. */
    val follows: Stage => List[Stage] = {
      case D => List(E, M, W)
      case E => List(M, W)
      case M => List(W)
      case W => Nil
    }
    /** Mapping from a stage to the next stage, if any. */
    val follow: Stage => Option[Stage] = {
      case D => Some(E)
      case E => Some(M)
      case M => Some(W)
      case W => None
    }
  }

  object RegEntry extends Enumeration {
    type Entry = Value
    val RS, RT = Value
  }

}
