/*
 * Holds five int constants, 0 through 4, naming action states; the class has no behavior.
 */
package app.sprite;

/**
 * Action state identifiers.
 */

public class ActionType {

    public static final int STATE_ZERO = 0;

    public static final int STATE_ONE = 1;

    public static final int STATE_TWO = 2;

    public static final int STATE_THREE = 3;

    public static final int STATE_FOUR = 4;
}
