/*
 * Models the XOR-immediate instruction: each pipeline stage yields a datapath function, with E
 * computing rs XOR imm and later stages passing the result on.
 */
package instructions

import parts.DataPath.Stage._
import utils.Bin32._

class Xori(
    val rt: Int,
    val rs: Int,
    val imm: Int
) extends Instruction {

  val regUse = (rs -> E)

  def exec(stage: Stage) = stage match {
    case D => { dp => {
      dp.programCounter <-- dp.programCounter + 4
      (0 /* nop */, rt -> M)
    }}
    case E => { dp => (
      dp.stage(E).registers(rs) ^ imm,
      rt -> M
    )}
    case M => { dp => (
      dp.stage(M).result,
      rt -> M
    )}
    case W => { dp => (
      dp.stage(W).result,
      rt -> M
    )}
  }

  def display = "xori $%s, $%s, 0x%04x".format(rt, rs, imm)
  
}

object Xori extends Parsable {
  private val pattern = "001110(.{5})(.{5})(.{16})".r
  def parse(code: Int) = stringify(code) match {
    // The regex yields rs before rt, so the groups are swapped into the constructor's rt, rs
    // order.
    case pattern(rs, rt, imm) => Some(new Xori(rt.U, rs.U, imm.U))
    case _ => None
  }
}
