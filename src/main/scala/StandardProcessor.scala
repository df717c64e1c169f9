import core._
import exceptions._
import instructions.Instruction
import parts._
import parts.DataPath._
import pipeline._
import pipeline.RegInfo._
import pipeline.RegInfo.RegDstInfo.NO_DST

import scala.annotation.tailrec

/**
  * Simulate a MIPS processor which has following characteristics:
  * $ 5 stages RISC
  * $ Full-forwarding
  * $ One delay slot for branch instructions
  *
  * @param parser         the function transforming a integer to a instruction
  * @param instrMemBase   the base address of instruction memory (inclusive)
  * @param dataMemBase    the base address of data memory (inclusive)
  * @param instrMemSize   the size of instruction memory
  * @param dataMemSize    the size of data memory
  * @param instructions   the input instructions, supposed that there is no modification in the future
  * @param print          the function used to print output
  * @param multCycle      the cycle time needed for mult instruction
  * @param divCycle       the cycle time needed for div instruction
  * @param resetDelay     the time needed for `reset`
  * @param cycleLength    the length of a cycle
  */
class StandardProcessor(val parser: Int => Instruction,
                        val instrMemBase: Int, val dataMemBase: Int,
                        val instrMemSize: Int, val dataMemSize: Int,
                        val instructions: Array[Int],
                        val print: String => Unit,
                        multCycle: Int = 5, divCycle: Int = 10,
                        resetDelay: Int = 20, cycleLength: Int = 4) extends DataPath {

  override val stage = Map(
    Stage.W -> new StageRegister(),
    Stage.M -> new StageRegister(),
    Stage.E -> new StageRegister(),
    Stage.D -> new StageRegister()
  )

  override val programCounter = new Register[Int](instrMemBase)

  /**
   * Writes to instruction memory produce no output.
   */
  override val instrMem = new Memory(instrMemBase, instrMemSize, (_, _) => (), instructions)

  override val registerFile = new RegisterFile(
    (ind, value) => infoStage(Stage.W) <-- new VirtualPrinter.RegFilePrinterInfo(stage(Stage.W).pc, stage(Stage.W).instr, ind, value)
  )

  override val multDivUnit = new MultDivUnit(
    multCycle, divCycle, stage(Stage.E).pc, stage(Stage.E).instr,
    (pc, instr, tar, value) => infoStage(Stage.E) <-- new VirtualPrinter.MDUHiLoPrinterInfo(pc, instr, tar, value)
  )

  override val memory = new Memory(dataMemBase, dataMemSize, (addr, value) =>
    infoStage(Stage.M) <-- new VirtualPrinter.DataMemPrinterInfo(stage(Stage.M).pc, stage(Stage.M).instr, addr, value)
  )

  private val infoStage = Map(
    Stage.W -> new VirtualInfoStage,
    Stage.M -> new VirtualInfoStage,
    Stage.E -> new VirtualInfoStage
  )

  private val printer = new VirtualPrinter((pc, instr, cycle, message) => {
    // The printed time is cycle * cycleLength + resetDelay. With the defaults, cycle 3 prints 3 *
    // 4 + 20 = 32.
    print(f"${instr}%40s ${cycle * cycleLength + resetDelay}%10d@${pc}%08x${
      message match {
        case Some(msg) => ": " + msg
        case None => ""
      }
    }")
  })

  override def nullifyDelayBranch(): Unit =
    // The delay slot becomes a NOP.
    stage(Stage.D) <-- (0, instrMemBase, Instruction.NOP, 0, NO_DST)

  def run(brk: Option[Int] = None): Int = brk match {
    case Some(end) => runAndCount(end = end)
    case None => runAndCount()
  }

  @tailrec
  private final def runAndCount(step: Int = -1,
                                end: Int = instrMemBase + (instructions.length << 2) - 4,
                                count: Int = 0): Int = {
    // Stops when step reaches zero or once the instruction at end has reached W. The default end
    // is the address of the last instruction: three instructions at base 0x3000 give 0x3000 + 12 -
    // 4 = 0x3008.
    if (step != 0) if (stage(Stage.W).pc != end) {
      val instrCode: Int = try {
        instrMem(programCounter)
      } catch {
        // An out-of-range fetch is reported as an address error on load.
        case _: java.lang.ArrayIndexOutOfBoundsException =>
          throw new MIPSException(MIPSException.ExcCode.AdEL)
      }
      val instrFetch = parser(instrCode)
      // A branch in D with another branch fetched would put a branch in the delay slot, so this is
      // rejected.
      if (stage(Stage.D).instr.isBranch && instrFetch.isBranch) {
        throw new MIPSUBError(MIPSUBError.ErrCode.DoubleDelay)
      }

      stage(Stage.W) <-- stage(Stage.M) <-- stage(Stage.E) <-- stage(Stage.D) <--
        (instrCode, programCounter, instrFetch, 0, NO_DST)
      stage(Stage.D) <<- (0 until 32).map(registerFile(_): Int).toArray

      // [Info]s of forwarding should be yield
      val forwarding: Map[Stage.Stage, Map[Int, Forwarding]] = stage.keys.map(s => s -> getRegVal(s)).toMap
      // Yield forwardings
      stage.keys.foreach(st => {
        // Only operands whose use stage id is not below this stage's id still need a value.
        val ops = stage(st).instr.regUse.regs.filter(_.stage.id >= st.id).map(_.reg)
        ops.filter(forwarding(st).contains).foreach(ind => {
          // Do forwarding
          val f = forwarding(st)(ind)
          // Time unit starts from the birth of demand (0 means the demander is in D stage now)
          val timeDemandBorn: Int = st.id - Stage.D.id
          val timeSourceYield: Int = f.src._2.id - f.src._3.stage.id
          // The value is forwarded now if the producer is in the stage where its result is
          // yielded. It is also forwarded if the producer has not reached that stage yet but the
          // demander is in D; otherwise it waits.
          if (timeSourceYield == 0
            || timeSourceYield > 0 && timeDemandBorn == 0) {
            stage(st).registers(ind) <~~ f.src._1
            f.receive()
          }
        })
      })

      // Yield operations
      stage(Stage.W) <<- stage(Stage.M) <<- stage(Stage.E) <<- stage(Stage.D)
      stage.foreach { case (name, stageReg) =>
        val (result, regDstInfo) = stageReg.instr.exec(name)(this)
        Stage.follow(name) match {
          case Some(st) =>
            stage(st).result <-- result
            stage(st).dest <-- regDstInfo
          // Only the last stage writes the register file. An instruction naming more than one
          // destination is unsupported.
          case None => if (regDstInfo ne NO_DST) regDstInfo.dest.toList match {
            case tar :: Nil => registerFile(tar.reg) <-- result
            case Nil =>
            case _ => throw new MIPSUnrealizableError(MIPSUnrealizableError.UrrCode.MultipleDest)
          }
        }
      }

      // Check if stall is needed
      stallIfNecessary(forwarding)

      // If there is a pending START, reset the print stage info
      if (multDivUnit.isStart && !multDivUnit.busy) infoStage(Stage.E).reset()

      // If there is not MDU overwrite...
      infoStage(Stage.E) <-- new VirtualPrinter.NilPrinterInfo(stage(Stage.E).pc, stage(Stage.E).instr)

      // Print values
      infoStage.foreach(t => t._1 match {
        // A three-entry Map iterates in insertion order W, M, E. W therefore prints before M's
        // info replaces it, and M's info moves on before E's arrives.
        case Stage.E =>
          // Transport MDU Read Info to MEM Stage
          infoStage(Stage.M) <-- t._2.apply()
        case Stage.M =>
          // Transport Data Memory Read Info to WB Stage
          infoStage(Stage.W) <-- t._2.apply()
        case Stage.W => t._2.foreach(_ --> printer)
      })

      // Raise clock
      UpdateWithClockAndReset.onClock()

      // A negative step is never decremented, so the default -1 runs until end. The count returned
      // is the number of cycles simulated.
      runAndCount(step = if (step > 0) step - 1 else step, end = end, count + 1)
    }
    else count
    else count
  }

  def dumpRegFile(): List[Int] = (0 until 32).map(registerFile(_): Int).toList

  def dumpDataMem(): List[Int] =
    (dataMemBase until (dataMemBase + dataMemSize) by 4).map(memory(_): Int).toList

  protected def getRegVal(demander: Stage.Stage): Map[Int, Forwarding] =
    // Register 0 is excluded because it is always zero in MIPS. Duplicate uses are dropped so each
    // register maps once.
    stage(demander).instr.regUse.regs.filter(_.reg != 0).distinct match {
      case Nil => Map()
      case regs => regs.map(regWithUseStage => regWithUseStage -> (
        // Match the stage which satisfies the demand
        Stage.follows(demander).find(st => stage(st).dest.dest.exists(_.reg == regWithUseStage.reg)) match {
          case Some(st) =>
            val source = stage(st).dest.dest.find(_.reg == regWithUseStage.reg).get
            // Forwarding: (Value to forward, stage of information yielded, info)
            val src = (stage(st).result: Int, st, source)
            // Value the demander would get from an older producer or from its register read
            val value: Int = Stage.follows(st).find(stg => stage(stg).dest.dest.exists(_.reg == regWithUseStage.reg)) match {
              case Some(stg) => stage(stg).result
              case None => stage(demander).registers(regWithUseStage.reg)
            }
            Some(new Forwarding(src, (value, demander, regWithUseStage),
              (stage(Stage.D).pc, stage(Stage.D).instr), (stage(Stage.E).pc, stage(Stage.E).instr),
              (stage(Stage.M).pc, stage(Stage.M).instr), (stage(Stage.W).pc, stage(Stage.W).instr)))
          case None => None
        })).toMap.filter(_._2.isDefined).map(t => t._1.reg -> t._2.get)
    }

  protected def stallIfNecessary(forwarding: Map[Stage.Stage, Map[Int, Forwarding]]): Unit = {
    // A stall is needed when the producer needs more stages to yield than the demander has before
    // its use. It is also needed when the producer's destination is not yet known.
    val forward = forwarding(Stage.D).values.find(f =>
      f.src._3.stage.id - f.src._2.id > f.dst._3.stage.id - Stage.D.id
        || (stage(f.src._2).dest() match {
        case _: IndefiniteRegDstInfo => true
        case _ => false
      })
    )
    // Stall on a pending forwarding, or on an MDU related instruction while the MDU starts or is busy
    if (forward.isDefined || (multDivUnit.isStart || multDivUnit.busy) && stage(Stage.D).instr.isMDURel)
      stall(forward)
  }

  /**
   * The PC and D hold their contents while E becomes a bubble, so the instruction in D retries
   * next cycle.
   */
  protected def stall(forward: Option[Forwarding] = None): Unit = {
    // Disable IF, ID
    programCounter.disable()
    stage(Stage.D).disable()

    // Flush EX
    stage(Stage.E).flush()

    // Print
    new Stalling(
      (stage(Stage.D).pc, stage(Stage.D).instr),
      (stage(Stage.E).pc, stage(Stage.E).instr),
      (stage(Stage.M).pc, stage(Stage.M).instr),
      (stage(Stage.W).pc, stage(Stage.W).instr),
      if (forward.isDefined) Some(forward.get.src._2) else None
    )
  }
}
