package unnamed;

/**
 * NetworkRequest.updateUrl refused: the job was redirected too many times.
 */
public final class RedirectLimitException extends Exception {
}
