/**
 * Pairs a lost sequence number with a timer value set to 75.
 */
class NackCache {
  long seq;
  int timer;
  public NackCache(long sequence){
    seq = sequence;
    timer = 75;

  }
}
