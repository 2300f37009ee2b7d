package app.notepad.listeners;

public final class DefaultSettings {
    public static boolean playServicesAvailable = true;
    public static boolean reviewRequested;
    /**
     * Static and mutable; reviewRequested starts false, playServicesAvailable true.
     */
    public static int reviewCountdown = 5;
}
