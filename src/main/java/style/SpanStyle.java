package style;

import android.graphics.Color;

/**
 * The colours of the inline style of a span tag, such as "color:#FF0000;background-color:#FFFF00".
 * A colour that is absent is -1.
 */
public final class SpanStyle {
    public int foreground = -1;
    public int background = -1;

    public SpanStyle(String cssText) {
        for (String declaration : cssText.split(";")) {
            int colon = declaration.indexOf(':');
            if (colon < 0)
                continue;
            String name = declaration.substring(0, colon).trim().toLowerCase();
            String value = declaration.substring(colon + 1).trim();
            // A value that is not a colour leaves that colour absent.
            try {
                if (name.equals("color"))
                    foreground = Color.parseColor(value);
                else if (name.equals("background-color"))
                    background = Color.parseColor(value);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /** Writes back the colours present, as #RRGGBB without alpha. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (foreground != -1)
            sb.append(String.format("color:#%06X", foreground & 0xffffff));
        if (background != -1) {
            if (sb.length() > 0)
                sb.append(';');
            sb.append(String.format("background-color:#%06X", background & 0xffffff));
        }
        return sb.toString();
    }
}
