package dalrodor.player.state;

/**
 * Holds the address of the data-sync request (dspSyncGZ_App.php), which the launch and login
 * code switch to a fallback server.
 */
public class EmptyStrings {
    /**
     * Not final, so any code can reassign it.
     */
    public static String syncUrl = "";
}
