/*
 * Holds one pipeline stage's latched state, a 32-entry register file plus code, pc, instruction,
 * result and destination, with flush, disable and copy operations applied field by field.
 */
package parts

import core.Register
import instructions.Instruction
import pipeline.RegInfo.RegDstInfo

class StageRegister {
  // This overriding dance is to prevent writes to register 0
  // The register is still there for simplicity
  val registers: Array[Register[Int]] = (new Register[Int](0x00000000) {
    override def <--(value: Int): Unit = {}
    override def <~~(value: Int): Unit = {}
  }) +: Array.fill(31)(new Register[Int](0x00000000))
  val code: Register[Int] = new Register[Int](0x00000000)
  val pc: Register[Int] = new Register[Int](0x00000000)
  val instr: Register[Instruction] = new Register[Instruction](Instruction.NOP)
  val result: Register[Int] = new Register[Int](0x00000000)
  val dest: Register[RegDstInfo] = new Register[RegDstInfo](RegDstInfo.NO_DST)

  def flush(): Unit = {
    registers.foreach(_.reset())
    code.reset()
    pc.reset()
    instr.reset()
    result.reset()
    dest.reset()
  }

  def disable(): Unit = {
    registers.foreach(_.disable())
    code.disable()
    pc.disable()
    instr.disable()
    result.disable()
    dest.disable()
  }

  /**
   * Copies only the five scalar fields, not the register file, and returns the argument, so a <--
   * b <-- c parses as (a <-- b) <-- c: b goes into a, then c into b.
   */
  def <--(stageRegister: StageRegister): StageRegister = {
    code <-- stageRegister.code
    pc <-- stageRegister.pc
    instr <-- stageRegister.instr
    result <-- stageRegister.result
    dest <-- stageRegister.dest
    stageRegister
  }


  def <--(code: Int, pc: Int, instr: Instruction, result: Int, dest: RegDstInfo): Unit = {
    this.code <-- code
    this.pc <-- pc
    this.instr <-- instr
    this.result <-- result
    this.dest <-- dest
  }

  def <<-(stageRegister: StageRegister): StageRegister = {
    for (i <- 0 until 32) {
      registers(i) <-- stageRegister.registers(i)
    }
    stageRegister
  }

  /**
   * Reads indices 0 to 31, so the array must hold at least 32 entries.
   */
  def <<-(registers: Array[Int]): Unit = {
    for (i <- 0 until 32) {
      this.registers(i) <~~ registers(i)
    }
  }
}
