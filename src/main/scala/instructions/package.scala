/**
  * Names the instructions give to a register number, an immediate or a 32-bit word; all are Int.
  */
package object instructions {
  type Bin32 = Int
  type Value32 = Int
  type RegId = Int
  type RegNum = Int
  type Reg = Int
  type Register = Int
  type Imm = Int
  type Imm16 = Int
  type Immediate = Int
  type UInt = Int
}
