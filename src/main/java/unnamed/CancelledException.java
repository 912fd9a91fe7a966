package unnamed;

/**
 * The network job was cancelled before it finished.
 */
public final class CancelledException extends Exception {
}
