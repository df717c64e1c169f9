/*
 * Parses memory-layout options and loads a hex program, one word per line. It runs that program on
 * the standard pipelined processor and then on the slow one, and prints both cycle counts with an
 * accepted range derived from them. Forwarding and Stalling records are collected right after the
 * standard run, before the slow processor starts. With --hz they are written as a JSON object to
 * global.hazardFile.
 */
import java.io.{File, PrintWriter}

import instructions.Instruction
import pipeline.{Forwarding, Stalling}

import scala.io.Source

object Launcher extends App {
  /**
   * The four memory options are required, so their defaults are always overwritten; the positional
   * file argument replaces the empty codeFile.
   */
  case class Config(codeFile: String = "", instrMemBase: Int = 0x00003000,
                    instrMemSize: Int = 0x00004000, dataMemBase: Int = 0x00000000,
                    dataMemSize: Int = 0x00003000, hazard: Boolean = false)
  val argsParser = new scopt.OptionParser[Config]("<Hazard-Calculator>") {
    arg[String]("file").text("hex code file.").action {
      (x, c) => c.copy(codeFile = x)
    } validate {
      s =>
        if (new File(s).exists) success
        else failure(s"""File "$s" not exists.""")
    }
    opt[Int]("im-base").text("base address of instruction memory.")
      .required.action { (x, c) => c.copy(instrMemBase = x) } validate {
      s =>
        if (s >= 0 && (s % 4) == 0) success
        else failure("Illegal address.")
    }
    opt[Int]("dm-base").text("base address of data memory")
      .required.action { (x, c) => c.copy(dataMemBase = x) } validate {
      s =>
        if (s >= 0 && (s % 4) == 0) success
        else failure("Illegal address.")
    }
    opt[Int]("im-size").text("size of instruction memory.")
      .required.action { (x, c) => c.copy(instrMemSize = x) } validate {
      s =>
        if (s > 0 && (s % 4) == 0) success
        else failure("Illegal size.")
    }
    opt[Int]("dm-size").text("size of data memory.")
      .required.action { (x, c) => c.copy(dataMemSize = x) } validate {
      s =>
        if (s > 0 && (s % 4) == 0) success
        else failure("Illegal size.")
    }
    opt[Unit]("hz").text("dump hazard information.")
      .action { (_, c) => c.copy(hazard = true)}
    help("help").text("print this usage text.")
  }

  def runProg(config: Config): Unit = {
    // Lines are parsed as unsigned hex, so "ffffffff" becomes -1 instead of overflowing; a blank
    // or non-hex line throws NumberFormatException.
    val code = input(config.codeFile)(_.getLines()).map(Integer.parseUnsignedInt(_, 16)).toArray
    val parser = Instruction.parse(None)
    // The processor's own output is discarded.
    val stdProcessor = new StandardProcessor(parser, config.instrMemBase,
      config.dataMemBase, config.instrMemSize,
      config.dataMemSize, code, _ => ())
    val stdCycle = stdProcessor.run()
    val receivedForwarding = Forwarding.dumpReceived()
    val yieldedStalling = Stalling.dumpYielded()
    val slwProcessor = new SlowProcessor(parser)(config.instrMemBase,
      config.dataMemBase, config.instrMemSize,
      config.dataMemSize)(code)
    val slwCycle = slwProcessor.run()
    // The range reaches 20% of the cycle gap below the standard count and 70% above it; standard
    // 100 and slow 200 give [80, 170].
    val min = (stdCycle - 0.2 * (slwCycle - stdCycle)).toInt
    val max = (stdCycle + 0.7 * (slwCycle - stdCycle)).toInt
    println(f"""standard pipeline-cycle: $stdCycle
         |    slow pipeline-cycle: $slwCycle
         |   accepted cycle range: [$min, $max]""".stripMargin)
    if (config.hazard) {
      // Each record's lines get eight spaces of indent, and records are joined with ",\n"; Nil is
      // matched first because reduce throws on an empty list.
      val jsonBuild = (x: List[String]) => x.map {
        _.split('\n').map("        " + _).mkString("\n")
      } match {
        case Nil => ""
        case list => list reduce { _ ++ ",\n" ++ _ }
      }
      val forwardingOut = jsonBuild(receivedForwarding.map(_.toString))
      val stallingOut = jsonBuild(yieldedStalling.map(_.toString))
      output(new File(global.hazardFile)) {
        _.println(
          s"""{
            |    "forwarding": [
            |$forwardingOut
            |    ],
            |    "stalling": [
            |$stallingOut
            |    ]
            |}""".stripMargin)
      }
    }
  }

  def input(f: String)(func: Source => Iterator[String]) : List[String] = {
    val source = Source.fromFile(f)
    try {
      // toList reads every line before the finally block closes the source.
      func(source).toList
    } finally {
      source.close()
    }
  }

  def output(f: File)(func: PrintWriter => Unit): Unit = {
    val p = new PrintWriter(f)
    try {
      func(p)
    } finally {
      p.close()
    }
  }

  argsParser.parse(args, Config()) match {
    case Some(config) => runProg(config)
    // Argument errors end the program with exit status 1.
    case None => sys.exit(1)
  }
}
