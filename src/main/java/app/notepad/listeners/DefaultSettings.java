package app.notepad.listeners;

public final class DefaultSettings {
    public static boolean defaultEnabled = true;
    public static boolean enabled;
    /**
     * Static and mutable; enabled starts false, defaultEnabled true.
     */
    public static int maxItems = 5;
}
