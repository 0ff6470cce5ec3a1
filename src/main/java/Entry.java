import java.net.InetAddress;

/**
 * A line of Route's table: packets for "to" go through "next".
 */
class Entry
{
  InetAddress to;
  InetAddress next;

  Entry(InetAddress to, InetAddress next)
  {
    this.to = to;
    this.next = next;
  }
}
