package dalrodor.player.state;

/**
 * Holds a shared empty-string value.
 */
public class EmptyStrings {
    /**
     * Not final, so any code can reassign it.
     */
    public static String EMPTY = "";
}
