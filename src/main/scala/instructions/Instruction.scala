package instructions

import instructions.Instruction.{Branch, MDURel}
import exceptions.MIPSException.ExcCode
import exceptions._
import parts.DataPath
import parts.DataPath.Stage
import pipeline.RegInfo.{RegDstInfo, RegUseInfo}

import scala.collection.mutable

/**
  * The trait of instructions.
  */
trait Instruction {
  /**
    * Register use
    */
  val regUse: RegUseInfo

  /**
    * Execute the instruction.
    *
    * @param stage the stage for execution.
    * @return closure
    */
  def exec(stage: Stage.Value): DataPath => (Int, RegDstInfo)

  /**
    * Output instruction.
    *
    * @return String
    */
  def display: String

  override def toString: String = display

  /**
    * If the instruction is [[MDURel]]
    */
  def isMDURel: Boolean = {
    // Tests the runtime class, so anonymous subclasses such as NOP also count.
    classOf[MDURel].isAssignableFrom(this.getClass)
  }

  /**
    * If the instruction is [[Branch]]
    */
  def isBranch: Boolean = {
    classOf[Branch].isAssignableFrom(this.getClass)
  }

  /**
   * Equality is by displayed text, so NOP ("nop") never equals a plain sll of zeros.
   */
  override def equals(obj: scala.Any): Boolean = obj match {
    case inst: Instruction => this.toString == inst.toString
    case _ => false
  }

  /**
   * Hashes the same text as equals so that equal instructions hash alike.
   */
  override def hashCode(): Int = this.toString.hashCode
}

/**
  * The companion object of [[Instruction]]
  */
object Instruction {
  /**
    * Builds a decoder over the known instructions, caching results by code.
    */
  def parse(additionInstruction: Option[Parsable]): Int => Instruction = {
    val s = additionInstruction match {
      case Some(i) => set + i
      case None => set
    }

    val cache = mutable.HashMap.empty[Int, Instruction]

    def compute(code: Int): Instruction = {
      // Every decoder is tried, and exactly one must accept the code.
      s.map((i) => i.parse(code)).filter(_.isDefined).map(_.get).toList match {
        case Nil => throw new MIPSException(ExcCode.RI)
        case h :: Nil => h
        // More than one match means two decoders have overlapping patterns.
        case _ => throw new MIPSUnrealizableError(MIPSUnrealizableError.UrrCode.DuplicatedCode)
      }
    }

    // If compute throws, no entry is stored, so a bad code fails again on every call. Each parse
    // call gets its own cache.
    code => cache.getOrElseUpdate(code, compute(code))
  }

  val NOP: Instruction = new Sll(0, 0, 0) {
    override def display: String = "nop"
  }

  private val set: Set[Parsable] = Set(
    Add, Addi, Addiu, Addu, Slt, Slti, Sltiu, Sltu, Sub, Subu,
    And, Andi, Lui, Nor, Or, Ori,
    Sll, Sllv, Sra, Srav, Srl, Srlv, Xor, Xori,
    Beq, Bgez, Bgtz, Blez, Bltz, Bne,
    Div, Divu, Mfhi, Mflo, Mthi, Mtlo, Mult, Multu,
    J, Jal, Jalr, Jr,
    Lb, Lbu, Lh, Lhu, Lw, Sb, Sh, Sw,
  )

  val addition: Set[Parsable] = Set.empty

  /**
    * The trait of branch instructions
    */
  trait Branch

  /**
    * The trait of instructions which are related to MDU.
    */
  trait MDURel

  type InstructionCode = Int
  type ExecResultType = (Int, RegDstInfo)
  type ExecUnit = DataPath => ExecResultType

}
