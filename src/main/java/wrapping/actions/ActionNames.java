package wrapping.actions;

/**
 * Maps platform actions to the wrapped ("valmelix."-prefixed) actions that wrapped apps send, and back.
 */
public final class ActionNames {

    private static final String PREFIX = "valmelix.";

    private ActionNames() {
    }

    /** "X" becomes "valmelix.X". */
    public static String wrap(String action) {
        // A null action stays null rather than becoming "valmelix.null".
        return action == null ? null : PREFIX + action;
    }

    /** Strips the wrapping prefix; any other action comes back unchanged. */
    public static String unwrap(String action) {
        // Only a leading prefix is stripped, so unwrap(wrap(x)) returns x for any non-null x.
        if (action != null && action.startsWith(PREFIX)) {
            return action.substring(PREFIX.length());
        }
        return action;
    }
}
