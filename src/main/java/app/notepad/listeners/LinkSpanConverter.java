package app.notepad.listeners;

import android.support.v4.media.b_2;
import android.text.style.URLSpan;

/** Adds a URLSpan to the spans of the wrapped factory */
public final class LinkSpanConverter implements p5.q_2 {

    public final p5.q_2 delegate;

    public LinkSpanConverter(p5.q_2 delegate) {
        this.delegate = delegate;
    }

    /**
     * Returns two spans: whatever the delegate produces, then a URLSpan built from the String that
     * b_2.a.a gives for props. The cast fails if that value is not a String.
     */
    @Override
    public Object a(p5.e_2 request, v2.w props) {
        return new Object[] {
                this.delegate.a(request, props),
                new URLSpan((String) b_2.a.a(props))
        };
    }
}
