/**
 * Holds two long fields, lr and lo, both starting at zero.
 */
class LrLo {
  long lr=0, lo=0;

  LrLo () { }

}
