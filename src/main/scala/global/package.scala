/**
  * This path contains package-level objects and imports.
  *
  * Configurations are stored here, according to which the output file names are defined.
  */
package object global {

  /**
    * Name of the log file used for recording the process statistics.
    */
  val statisticFile = "statistic.json"

  /**
    * Name of the log file used for recording how hazards might affect the result.
    */
  val hazardFile = "hazard.json"

  /**
    * Name of the log file used for recording per-cycle pipeline states and the values of all
    * [[core.FlipFlop]] in Memory Stage (the 4th stage).
    */
  val cycleFile = "cycle.json"

  /**
    * Name of the result dump file used for recording all values in register file.
    */
  val registerFile = "register_file.dmp"

  /**
    * Name of the result dump file used for recording all values in memory file.
    */
  val memoryFile = "memory_file.dmp"
}
