package sample;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** A class an annotation rule selects. */
@Marked.Traced
public class Marked {
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Traced {
    }

    public void mark() {
    }
}
