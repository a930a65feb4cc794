package unnamed;

/**
 * A weather box (&lt;weather&gt;); the parser keeps none of its attributes and does not show it.
 */
public final class WeatherItem {
}
