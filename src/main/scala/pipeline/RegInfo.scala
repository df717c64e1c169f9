package pipeline

import parts.DataPath.Stage.Stage
import parts.DataPath.Stage

object RegInfo {
  /* The pipeline must know which registers are in use in a given stage,
   * in order to avoid hazards. We call these RegUseInfo.
   * The pipeline must also know which registers each instruction will (try to) write,
   * which we call RegDstInfo.
   */

  sealed class RegWithStage(val reg: Int, val stage: Stage) {

  }

  sealed class RegUseInfo(val regs: RegWithStage*) {
  }

  sealed class RegDstInfo(val dest: RegWithStage*) {
  }

  sealed class IndefiniteRegDstInfo(dest: RegWithStage*) extends RegDstInfo(dest: _*) {
    // used when more than one destination register is given
  }

  object RegWithStage {
    def apply(reg: Int, stage: Stage): RegWithStage = new RegWithStage(reg, stage)
    val NONE: RegWithStage = new RegWithStage(0, Stage.E)
  }

  object RegUseInfo {
    val NO_USE = new RegUseInfo()

    implicit def fromPair(regWithStage: (Int, Stage)): RegUseInfo = apply(regWithStage)

    def apply(regWithStage: (Int, Stage)*): RegUseInfo = new RegUseInfo(regWithStage.map(t => RegWithStage(t._1, t._2)): _*)
  }

  object RegDstInfo {
    def apply(regWithStage: (Int, Stage)*): RegDstInfo = regWithStage.toList match {
      // An empty call returns the shared NO_DST instance.
      case Nil => NO_DST
      case List(head) => new RegDstInfo(RegWithStage(head._1, head._2))
      // Two or more destinations give IndefiniteRegDstInfo, so callers can tell them apart by
      // type.
      case list => new IndefiniteRegDstInfo(list.map { case (i, s) => RegWithStage(i, s) }: _*)
    }

    implicit def fromPair(regWithStage: (Int, Stage)): RegDstInfo = apply(regWithStage)

    /**
     * This holds one entry, register 0 in stage E, rather than none, so iterating dest still
     * yields an element. StageRegister drops writes to register 0.
     */
    val NO_DST = new RegDstInfo(RegWithStage.NONE)
  }
}
