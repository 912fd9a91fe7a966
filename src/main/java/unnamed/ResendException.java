package unnamed;

/**
 * The network job must be sent again: a forced login was queued ahead of it, or a redirect was followed.
 */
public final class ResendException extends Exception {
}
