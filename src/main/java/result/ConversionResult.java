package result;

/**
 * What a Codec's convert returns.
 */
public class ConversionResult {
}
