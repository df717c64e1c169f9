/*
 * Declares the decoding contract and names each decoder object after its class, lowercased.
 */
package instructions

trait Parsable {
  def parse(code: Int): Option[Instruction]
  override def toString: String = {
    val pattern = """^instructions\.([a-zA-Z0-9_]+)\$.+""".r
    // For the object Or, the default string starts with instructions.Or$, so this yields "or".
    super.toString match {
      case pattern(name) => name.toLowerCase
      case _ => throw new IllegalStateException
    }
  }
}
