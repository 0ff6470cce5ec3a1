/**
 * A receiver of a multicast session: LrLo, its address and the highest seq it asked for.
 */
class Recepteur extends LrLo {

    String RecepteurOriginaire;
    long maxseq = 0;

    Recepteur () { }
}
