package protect;

import androidx.annotation.Keep;

public class P {

    // Kept under these exact names so they can still be found by name after shrinking
    @Keep public static final Object o = new Object();
    @Keep public static String a = "0";
    /**
     * Null until assigned, so check before calling c.
     */
    @Keep public static C<? super Object> p;

    /**
     * Single abstract method, so a lambda can implement it.
     */
    public interface C<T> {
        void c(T value);
    }

}
