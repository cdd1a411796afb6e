/*
 * Static checks and reformatting for identifier and code strings. Most validate methods compile
 * one or more regular expressions per call and return true as soon as one matches the whole value;
 * many also accept the literal "0". Methods with their own try block catch any exception,
 * including the NullPointerException from a null value, and return false. validate() itself
 * returns false for null, but the methods that call replaceAll on their argument first throw on
 * null. The format methods insert separators into unseparated strings of one fixed length and
 * return any other input unchanged.
 */
package ru.fenrebex.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormatUtils {

    /**
     * Accepts exactly 20 letters (Latin or Cyrillic, either case) or digits, exactly 25 digits,
     * exactly 15 digits, or "0"; a 16-digit value fails every alternative.
     */
    public static boolean validateSupplierBillId(String value) {
        try {
            // Double-brace initialization builds an anonymous ArrayList subclass on each call; the
            // loop below tries the patterns in list order and stops at the first full match.
            List<String> patterns = new ArrayList<String>() {{
                add("[А-Яа-яA-Za-z0-9]{20}");
                add("\\d{25}");
                add("\\d{15}");
                add("0");
            }};
            for (String pattern: patterns) {
                if (Pattern.compile(pattern).matcher(value).matches()) return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Accepts a two-letter prefix, period number and four-digit year joined by dots, with the
     * allowed period numbers tied to the prefix: 00–12, 01–04, 01–02 or only 00. It also accepts a
     * dd.mm.yyyy date, eight digits or "0". Digit ranges are checked but not the calendar, so
     * "31.02.2020" passes.
     */
    public static boolean validateBiTaxPeriod(String value) {
        try {
            List<String> patterns = new ArrayList<String>() {{
                add("МС\\.(0[0-9]|1[012])\\.\\d{4}");
                add("КВ\\.(0[1-4])\\.\\d{4}");
                add("ПЛ\\.0[1-2]\\.\\d{4}");
                add("ГД\\.00\\.\\d{4}");
                add("(0[1-9]|[12][0-9]|3[01])\\.(0[1-9]|1[012])\\.\\d{4}");
                add("\\d{8}");
                add("0");
            }};
            for (String pattern: patterns) {
                if (Pattern.compile(pattern).matcher(value).matches()) return true;
            }
        } catch (Exception e) {
        }
        return false;

    }

    /**
     * Same dd.mm.yyyy pattern as the date alternative above, plus "0"; a null value throws inside
     * matcher() and is caught, giving false.
     */
    public static boolean validateBiTaxDocdate(String value) {
        try {
            String pattern = "(0[1-9]|[12][0-9]|3[01])\\.(0[1-9]|1[012])\\.\\d{4}";
            Matcher m = Pattern.compile(pattern).matcher(value);
            return m.matches() || value.equals("0");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Forms by leading character: "2" + 14 digits + 2 uppercase letters or digits + 3 digits (20
     * chars); "3" with that same tail or with 14 digits only (15 chars); "4" + 12 digits (13
     * chars); a two-digit code from the listed set + 20 Latin or Cyrillic alphanumerics + 3 digits
     * (25 chars); or "0".
     */
    public static boolean validatePayerIdentifier(String value) {
        try {
            List<String> patterns = new ArrayList<String>() {{
                add("2\\d{14}[A-Z0-9]{2}\\d{3}");
                add("3\\d{14}[A-Z0-9]{2}\\d{3}|3\\d{14}");
                add("4\\d{12}");
                add("((0[1-9])|(1[0-4])|(2[12456789])|(3[0])|(99))[0-9a-zA-Zа-яА-Я]{20}\\d{3}");
                add("0");
            }};
            for (String pattern: patterns) {
                if (Pattern.compile(pattern).matcher(value).matches()) return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Differs from validatePayerIdentifier: the "3" form takes 14 or 9 digits before the 5-char
     * tail (20 or 15 chars), and the code set is 01–15, 21, 22, 24, 25, 26, followed by 23
     * alphanumerics with no digit-only tail.
     */
    public static boolean validatePayerIdentifier1163(String value) {
        try {
            List<String> patterns = new ArrayList<String>() {{
                add("2\\d{14}[A-Z0-9]{2}\\d{3}");
                add("3\\d{14}[A-Z0-9]{2}\\d{3}|3\\d{9}[A-Z0-9]{2}\\d{3}");
                add("4\\d{12}");
                add("((0[1-9])|(1[0-5])|(2[12456]))[0-9a-zA-Zа-яА-Я]{23}");
                add("0");
            }};
            for (String pattern: patterns) {
                if (Pattern.compile(pattern).matcher(value).matches()) return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Prefixes 2, 3 and 4 match as in validatePayerIdentifier1163; the code-prefixed form is that
     * of validatePayerIdentifier without code 99.
     */
    public static boolean validatePayerIdentifier1164(String value) {
        try {
            List<String> patterns = new ArrayList<String>() {{
                add("2\\d{14}[A-Z0-9]{2}\\d{3}");
                add("3\\d{14}[A-Z0-9]{2}\\d{3}|3\\d{9}[A-Z0-9]{2}\\d{3}");
                add("4\\d{12}");
                add("((0[1-9])|(1[0-4])|(2[12456789])|(3[0]))[0-9a-zA-Zа-яА-Я]{20}\\d{3}");
                add("0");
            }};
            for (String pattern: patterns) {
                if (Pattern.compile(pattern).matcher(value).matches()) return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Every non-"0" form is 22 characters long: for example 3 + 14 + 2 + 3 for the "200" form, 1 +
     * 7 + 9 + 2 + 3 for the zero-padded "3" form, 1 + 9 + 12 for "4", and 1 + 2 + 19 for the code
     * form.
     */
    public static boolean validatePayerIdentifier20(String value) {
        try {
            List<String> patterns = new ArrayList<String>() {{
                add("200\\d{14}[A-Z0-9]{2}\\d{3}");
                add("300\\d{14}[A-Z0-9]{2}\\d{3}|3[0]{7}\\d{9}[A-Z0-9]{2}\\d{3}");
                add("4[0]{9}\\d{12}");
                add("1((0[1-9])|(1[0-5])|(2[12456789])|(3[0]))[0-9a-zA-Zа-яА-Я]{19}");
                add("0");
            }};
            for (String pattern: patterns) {
                if (Pattern.compile(pattern).matcher(value).matches()) return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    public static boolean validatePidSystemIdentifier1163(String pidSystemIdentifier) {
        // \w without flags covers ASCII letters, digits and underscore only, so exactly 32 such
        // characters are needed.
        return validate(pidSystemIdentifier, "\\w{32}");
    }

    public static boolean validateGUID(String guid) {
        // Underscores are stripped before matching; groups are 8-4-4-4-12 word characters, not
        // limited to hex digits. A null argument throws from replaceAll.
        return validate(guid.replaceAll("_", ""), "[\\w]{8}-[\\w]{4}-[\\w]{4}-[\\w]{4}-[\\w]{12}");
    }

    public static boolean validateInn10(String inn) {
        // Ten digits whose first two are not both zero: "0012345678" fails, "0112345678" passes.
        return validate(inn, "([0-9]{1}[1-9]{1}|[1-9]{1}[0-9]{1})[0-9]{8}");
    }

    public static boolean validateMobilePhone(String phone) {
        // After underscores are removed, needs "+7(", three digits, ")" and seven digits, for
        // example "+7(912)3456789".
        return validate(phone.replaceAll("_", ""), "\\+7\\([0-9]{3}\\)[0-9]{7}");
    }

    public static boolean validateCountryCode(String code) {
        return validate(code, "[A-Z]{3}");
    }

    public static boolean validateSnils(String snils) {
        // Needs the layout "123-456-789 01"; any single whitespace character may stand before the
        // last two digits.
        return validate(snils.replaceAll("_", ""), "[\\d]{3}-[\\d]{3}-[\\d]{3}\\s[\\d]{2}");
    }

    public static boolean validateInnFl(String inn) {
        try {
            // 8 to 12 digits; the ^ and $ anchors add nothing, since matches() already spans the
            // whole string.
            return Pattern.compile("^[\\d]{8,12}$").matcher(inn).matches();
        } catch (Exception ignore) {
        }
        return false;
    }

    public static boolean validateInnFl_311P(String inn) {
        try {
            // Twelve digits whose first two are not both zero.
            return Pattern.compile("([0-9]{1}[1-9]{1}|[1-9]{1}[0-9]{1})[0-9]{10}").matcher(inn).matches();
        } catch (Exception ignore) {
        }
        return false;
    }

    public static boolean validateInn10_unifo(String inn) {
        try {
            // [^0^\D] excludes '0', '^' and every non-digit, so it matches 1–9. The value needs
            // ten digits with at least one of the first three nonzero: "0001234567" fails,
            // "0011234567" passes.
            return Pattern.compile("([^0^\\D]\\d{2}|\\d{2}[^0^\\D]|\\d[^0^\\D]\\d)\\d{7}").matcher(inn).matches();
        } catch (Exception ignore) {
        }
        return false;
    }

    public static boolean validateInn_unifo_1162(String inn) {
        try {
            // Ten digits with the first two not both zero, the same set as validateInn10 through a
            // different expression.
            return Pattern.compile("([^0^\\D]\\d|\\d[^0^\\D])\\d{8}").matcher(inn).matches();
        } catch (Exception ignore) {
        }
        return false;
    }

    public static boolean validateKbk(String value) {
        try {
            return Pattern.compile("\\d{20}").matcher(value).matches() || value.equals("0");
        } catch (Exception e) {
        }
        return false;
    }

    public static boolean validateAccount(String value) {
        try {
            return Pattern.compile("[A-Za-z0-9]{20}").matcher(value).matches() || value.equals("0");
        } catch (Exception e) {
        }
        return false;
    }

    public static boolean validateBik(String value) {
        try {
            return Pattern.compile("\\d{9}").matcher(value).matches() || value.equals("0");
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * One to six digits; leading zeros count, so "000000" passes.
     */
    public static boolean validateExecNumber(String value) {
        try {
            return  Pattern.compile("\\d{1,6}").matcher(value).matches();
        } catch (Exception e) {
        }
        return false;
    }

    public static boolean validatePartNo(String value) {
        try {
            // Checks only the length, 1 to 3 characters of any kind; null throws inside and gives
            // false.
            return 1 <= value.length() && value.length() <= 3;
        } catch (Exception e) {
        }
        return false;
    }

    public static boolean validatePriority(String value) {
        try {
            // One character from 0 to 6.
            return Pattern.compile("[0-6]").matcher(value).matches();
        } catch (Exception e) {
        }
        return false;
    }

    public static boolean validateOperationType(String value) {
        try {
            return value.equals("01") || value.equals("02") || value.equals("06") ||
                    value.equals("16") || value.equals("ПД");
        } catch (Exception e) {
        }
        return false;
    }

    public static boolean validateOperationType1165(String value) {
        try {
            // Same codes as validateOperationType except "02" and the two-letter code.
            return value.equals("01") || value.equals("06") || value.equals("16");
        } catch (Exception e) {
        }
        return false;
    }

    public static boolean validateOktmo(String value) {
        try {
            List<String> patterns = new ArrayList<String>() {{
                add("\\d{11}");
                add("\\d{8}");
                add("0");
            }};
            for (String pattern: patterns) {
                if (Pattern.compile(pattern).matcher(value).matches()) return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Nine characters: three digits not all zero, two digits, one uppercase Latin letter or digit,
     * three digits; or "0". "770101001" passes, "000101001" fails.
     */
    public static boolean validateKpp(String value) {
        try {
            List<String> patterns = new ArrayList<String>() {{
                add("([^0^\\D]\\d{2}|\\d{2}[^0^\\D]|\\d[^0^\\D]\\d)\\d{2}[A-Z0-9]\\d{3}");
                add("0");
            }};
            for (String pattern: patterns) {
                if (Pattern.compile(pattern).matcher(value).matches()) return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    public static boolean validateCarVin(String vin) {
        try {
            // Seventeen characters without I, O and Q, or eleven uppercase letters or digits with
            // no letters excluded.
            String pattern = "([0-9A-HJ-NPR-Z]{17}|[0-9A-Z]{11})";
            Matcher m = Pattern.compile(pattern).matcher(vin);
            return m.matches();
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean validateEmail(String email) {
        try {
            String emailPattern = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@+[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
            Matcher m = Pattern.compile(emailPattern).matcher(email);
            return m.matches();
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean validateEmailGost(String email) {
        return validate(email, "[0-9a-zA-Z_.\\-]{2,50}[@]{1}[0-9a-zA-Z_./-]{2,50}[.]{1}[a-zA-Z]{2,5}");
    }

    public static boolean validateOgrn(String ogrn) {
        try {
            String ogrnPattern = "[0-9]{13}";
            Matcher m = Pattern.compile(ogrnPattern).matcher(ogrn);
            return m.matches();
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean validateOgrnip(String ogrnip) {
        try {
            String ogrnipPattern = "[0-9]{15}";
            Matcher m = Pattern.compile(ogrnipPattern).matcher(ogrnip);
            return m.matches();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * ? takes one char. * takes chars until the char after it appears, and then both are consumed.
     * Example: "a*c" matches "axyc", with * absorbing "xy". The mask must take the whole value, a
     * trailing * the rest of it. Empty input, or a mask longer than the value, gives false.
     */
    public static boolean stringMatchesMask(String mask, String value) {
        if (StringUtils.isEmpty(mask) || StringUtils.isEmpty(value)) return false;
        if (mask.length() > value.length()) return false;
        int maskPos = 0;
        for (int i = 0; i < value.length(); i++) {
            // A trailing * takes the rest of the value. This early return keeps maskPos+1 inside
            // the mask for the lookahead below.
            if (maskPos == mask.length() - 1 && mask.charAt(maskPos) == '*') {
                return true;
            }
            // The mask is used up while the value goes on.
            if (maskPos == mask.length()) {
                return false;
            }
            // A star ends at the first value character equal to the mask character after it,
            // consuming both. For "a*c" against "acbc", the star ends at index 1, maskPos becomes
            // 3, and index 2 then finds the mask used up, giving false.
            if (mask.charAt(maskPos) == '*' && mask.charAt(maskPos + 1) == value.charAt(i)) {
                maskPos += 2;
                continue;
            }
            // A literal or ? consumes one mask character; a star stays in place and absorbs this
            // value character.
            if (value.charAt(i) == mask.charAt(maskPos) || mask.charAt(maskPos) == '*' || mask.charAt(maskPos) == '?') {
                if (mask.charAt(maskPos) != '*') maskPos++;
            } else {
                return false;
            }
        }
        // The value is used up, and the mask must be too, or have only a final star left. "*c*"
        // against "abc" ends with maskPos 2 on that star and gives true.
        return maskPos == mask.length() || maskPos == mask.length() - 1 && mask.charAt(maskPos) == '*';
    }

    public static boolean validateIfNotEmpty(String value, String pattern) {
        // A value that StringUtils.isEmpty reports as empty passes without the pattern being
        // checked.
        return StringUtils.isEmpty(value) || validate(value, pattern);
    }

    public static boolean validate(String value, String pattern) {
        if (value == null) return false;
        // The pattern is compiled on every call; an invalid pattern throws PatternSyntaxException
        // to the caller.
        Matcher m = Pattern.compile(pattern).matcher(value);
        return m.matches();
    }

    public static String clear(String value) {
        // \p{C} removes Unicode control, format, private-use, surrogate and unassigned characters;
        // an empty value is returned as it came.
        return !StringUtils.isEmpty(value) ? value.replaceAll("\\p{C}", "") : value;
    }

    public static String formatSNILS(String snils) {
        // Only an 11-character value without an existing "ddd-ddd-ddd dd" part is split 3-3-3-2,
        // so "12345678901" becomes "123-456-789 01". Digits are not checked.
        if (!StringUtils.isEmpty(snils) && !Pattern.compile("[\\d]{3}-[\\d]{3}-[\\d]{3}\\s[\\d]{2}").matcher(snils).find() && snils.length() == 11) {
            return snils.substring(0, 3) + "-" +
                    snils.substring(3, 6) + "-" +
                    snils.substring(6, 9) + " " +
                    snils.substring(9);
        } else {
            return snils;
        }
    }

    public static String formatGUID(String guid) {
        // validateGUID needs 36 characters after underscores are removed, so the 32-character
        // length check decides here. The result groups are 8-4-4-4-12.
        if (!StringUtils.isEmpty(guid) && !validateGUID(guid) && guid.length() == 32) {
            return guid.substring(0, 8) + "-" +
                    guid.substring(8, 12) + "-" +
                    guid.substring(12, 16) + "-" +
                    guid.substring(16, 20) + "-" +
                    guid.substring(20, 32);
        } else {
            return guid;
        }
    }

    public static String formatDulDeptCode(String dulDeptCode) {
        // A six-character value becomes "123-456"; other lengths are returned unchanged.
        if (!StringUtils.isEmpty(dulDeptCode) && dulDeptCode.length() == 6) {
            return dulDeptCode.substring(0, 3) + "-" + dulDeptCode.substring(3, 6);
        } else {
            return dulDeptCode;
        }
    }
}
