/*
 * Tests the clocked Register and the MultDivUnit, advancing time only through
 * UpdateWithClockAndReset.onClock, so a staged write is read back only after the next tick. The
 * unit test checks that results stay at their old values until the operation's cycle count has
 * fully passed.
 */
import core.{Register, UpdateWithClockAndReset}
import instructions.Instruction
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import parts.MultDivUnit
import parts.MultDivUnit.Operation

class CoreTest {
  /**
   * Ticks the shared clock times times; zero or a negative count does nothing.
   */
  private def clock(times: Int = 1): Unit = (1 to times).foreach(_ => UpdateWithClockAndReset.onClock())

  @Test def registerClockRules(): Unit = {
    val register = new Register[Int](1)
    register <-- 2
    assertEquals(1, register())
    clock()
    assertEquals(2, register())
    // A disable holds the value for one clock only.
    register.disable()
    register <-- 3
    clock()
    assertEquals(2, register())
    clock()
    assertEquals(3, register())
    // A reset drops what was staged and restores the initial value at the next clock.
    register.reset()
    register <-- 4
    clock(2)
    assertEquals(1, register())
    register <~~ 5
    assertEquals(5, register())
  }

  @Test def multDivUnitPublishesAfterItsCycles(): Unit = {
    val unit = new MultDivUnit(5, 10, new Register(0), new Register(Instruction.NOP), (_, _, _, _) => ())
    // -1 as unsigned is 0xffffffff, and its square is 0xfffffffe00000001, so hi is -2 and lo is 1,
    // published on the sixth tick.
    unit.start((-1, -1), Operation.MULTU)
    clock(5)
    assertEquals(List(0, 0, true), List(unit.hi(), unit.lo(), unit.busy()))
    clock()
    assertEquals(List(-2, 1, false), List(unit.hi(), unit.lo(), unit.busy()))

    unit.start((-7, 2), Operation.DIV)
    clock(10)
    assertEquals(List(-2, 1), List(unit.hi(), unit.lo()))
    clock()
    assertEquals(List(-1, -3), List(unit.hi(), unit.lo()))

    unit.start((-1, 2), Operation.DIVU)
    clock(11)
    assertEquals(List(1, Int.MaxValue), List(unit.hi(), unit.lo()))
  }
}
