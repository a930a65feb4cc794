package unnamed;

/**
 * A rolling text of the deck template (&lt;roll&gt;); the parser keeps none of its attributes.
 */
public final class RollItem {
}
