import java.nio.file.{Files, Path, Paths}

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
 * Launcher is an App that ends with sys.exit on bad arguments, so each case runs it in a child JVM
 * inside a fresh working directory.
 */
class LauncherTest {
  // ori $1, $0, 0x10; sw $1, 0($0); lw $2, 0($0); addu $3, $2, $1; addu $4, $3, $3; nop
  private val example = "34010010\nac010000\n8c020000\n00411821\n00632021\n00000000\n"
  private val memory = Seq("--im-base", "0x3000", "--im-size", "0x4000", "--dm-base", "0", "--dm-size", "0x3000")

  private def launch(dir: Path, args: String*): (Int, String) = {
    val java = Paths.get(System.getProperty("java.home"), "bin", "java").toString
    val process = new ProcessBuilder(Seq(java, "-cp", System.getProperty("java.class.path"), "Launcher") ++ args: _*)
      .directory(dir.toFile).redirectErrorStream(true).start()
    val out = new String(process.getInputStream.readAllBytes())
    (process.waitFor(), out)
  }

  private def withExample(args: String*): (Path, Int, String) = {
    val dir = Files.createTempDirectory("hazard")
    Files.writeString(dir.resolve("example.hex"), example)
    val (status, out) = launch(dir, "example.hex" +: args: _*)
    (dir, status, out)
  }

  @Test def printsCycleEstimate(): Unit = {
    val (dir, status, out) = withExample(memory: _*)
    // Six words reach W after nine cycles; the load-use pair adds one stall. The slow pipeline
    // also stalls three cycles for each of the three dependences: ori-sw, lw-addu, addu-addu.
    assertEquals(0, status)
    assertEquals(Seq("standard pipeline-cycle: 10", "slow pipeline-cycle: 18", "accepted cycle range: [8, 15]"),
      out.linesIterator.map(_.trim).toSeq)
    assertFalse(Files.exists(dir.resolve("hazard.json")))
  }

  @Test def writesHazardFile(): Unit = {
    val (dir, status, _) = withExample(memory :+ "--hz": _*)
    assertEquals(0, status)
    val json = Files.readString(dir.resolve("hazard.json")).replaceAll("\\s+", "")
    val view = """"view":{"d":{"pc":"0x%08x","instr":"%s"},"e":{"pc":"0x%08x","instr":"%s"},""" +
      """"m":{"pc":"0x%08x","instr":"%s"},"w":{"pc":"0x%08x","instr":"%s"}}"""
    // The loaded $2 reaches addu in E from W, one bubble after the stall.
    assertTrue(json.contains("""{"valid":true,"forward":{"reg":2,"old":{"stage":"e","value":"0x00000000"},""" +
      """"new":{"stage":"w","value":"0x00000010"}},""" + view.format(0x3010, "addu$4,$3,$3", 0x300c,
      "addu$3,$2,$1", 0, "nop", 0x3008, "lw$2,0($0)") + "}"), json)
    assertTrue(json.contains(""""stalling":[{"cause":"e",""" + view.format(0x300c, "addu$3,$2,$1", 0x3008,
      "lw$2,0($0)", 0x3004, "sw$1,0($0)", 0x3000, "ori$1,$0,0x0010") + "}]"), json)
  }

  @Test def rejectsBadArguments(): Unit = {
    val dir = Files.createTempDirectory("hazard")
    val missingFile = launch(dir, "none.hex" +: memory: _*)
    assertEquals(1, missingFile._1)
    assertTrue(missingFile._2.contains("File \"none.hex\" not exists."))

    val (_, unaligned, out) = withExample(memory.updated(1, "0x3002"): _*)
    assertEquals(1, unaligned)
    assertTrue(out.contains("Illegal address."))

    val (_, missingOption, missing) = withExample(memory.take(6): _*)
    assertEquals(1, missingOption)
    assertTrue(missing.contains("Missing option --dm-size"))

    val help = launch(dir, "--help")
    assertEquals(0, help._1)
    assertTrue(help._2.contains("--hz") && help._2.contains("Usage: <Hazard-Calculator>"))
  }
}
