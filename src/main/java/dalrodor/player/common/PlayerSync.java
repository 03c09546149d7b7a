/*
 * Declares an empty public class with no members.
 */
package dalrodor.player.common;

public class PlayerSync {
}
