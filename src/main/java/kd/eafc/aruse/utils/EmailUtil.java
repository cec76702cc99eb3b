package kd.eafc.aruse.utils;

import java.util.regex.Pattern;

/**
 * E-mail address checks.
 */
public class EmailUtil {

    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

    /**
     * True when the text is a syntactically valid e-mail address (local part, "@", dotted domain);
     * null gives false.
     */
    public static boolean checkEmail(String email) {
        return email != null && EMAIL.matcher(email.trim()).matches();
    }
}
