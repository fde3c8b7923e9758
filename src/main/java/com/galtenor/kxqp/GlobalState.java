package com.galtenor.kxqp;

/**
 * Process-wide UI state shared by the main screen and the app grid.
 */
public class GlobalState {
    /** A tile animation (last-use / launch) is running; the animation clears it when it ends. */
    public static boolean isAnimating = false;
    /** The ad tile animation is running. */
    public static boolean isAdAnimating = false;
    /** The "move to list" animation is running. */
    public static boolean addAnimating = false;
    /** An install animation or bubble is running. */
    public static boolean installAnimating = false;
    /** Uid of the grid in edit mode, -1 = none. */
    public static int editUid = -1;
    /** Ignore the next onPause (set before the 64-bit plugin activity is started). */
    public static boolean skipPause = false;
    /** Set just before the .b64 companion is started to install an arm64 app. */
    public static boolean b64Jumped = false;
}
