package fc.dessy.lang;

import java.util.Calendar;

/** Placeholder: not written yet. */
public class DateLib {

    public static Object getToday() {
        throw new UnsupportedOperationException("missing: DateLib.getToday");
    }

    public static String prettify(int p0, Calendar p1) {
        throw new UnsupportedOperationException("missing: DateLib.prettify");
    }
}
