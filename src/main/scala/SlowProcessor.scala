/*
 * Processor built on StandardProcessor with a no-op string callback and arguments 7 and 12. It
 * stalls whenever any forwarding into the D stage is present.
 */
import instructions.Instruction
import parts.DataPath
import parts.DataPath.Stage.D
import pipeline.Forwarding

class SlowProcessor(parser: Int => Instruction)
                   (instrMemBase: Int, dataMemBase: Int, instrMemSize: Int, dataMemSize: Int)
                   (instructions: Array[Int]) extends
  StandardProcessor(
    parser,
    instrMemBase,
    dataMemBase,
    instrMemSize,
    dataMemSize,
    instructions,
    { _: String => () },
    7, 12
  ) {

  override def stallIfNecessary(forwarding: Map[DataPath.Stage.Value, Map[Int, Forwarding]]): Unit = {
    super.stallIfNecessary(forwarding)
    // This runs after the base check, so any non-empty D-stage forwarding stalls as well.
    if (forwarding(D).values.nonEmpty) stall()
  }
}
