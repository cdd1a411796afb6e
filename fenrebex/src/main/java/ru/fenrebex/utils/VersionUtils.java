/*
 * Parses, compares and reads application version numbers made of up to four dotted integers plus
 * an optional patchset number and a free suffix. A Version is filled by setVersion, which matches
 * the trimmed string against PATTERN and copies the capture groups into the public fields, or
 * field by field from a properties stream in readVersion. Ordering is defined in compareTo, and
 * equals, compareVersions and isPatchsetFor all build on it.
 */
package ru.fenrebex.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.fenrebex.exception.IncorrectVersionFormat;

public class VersionUtils {

    /**
     * Класс для работы с версией приложения.
     * Формат версии: major.minor.release.build, после которого может идти номер патчсета
     * (через '.' или 'p') и произвольный суффикс.
     */
    public static class Version implements Comparable<Version> {

        /**
         * представление версии в виде регулярного выражения.
         */
        public static final Pattern PATTERN;

        static {
            @SuppressWarnings("StringBufferReplaceableByString")
            StringBuilder regexp = new StringBuilder();
            // Builds (\d+)(\.(\d+)(\.(\d+)(\.(\d+)([\.p](\d+))?(.*))?)?)?. Groups 1, 3, 5 and 7
            // hold major, minor, release and build, group 9 holds the patchset after '.' or 'p',
            // and group 10 holds the rest. Because the suffix group nests inside the build group,
            // text after fewer than four numbers, as in '1.2.3-BETA', makes the whole match fail.
            regexp.append('(').append("\\d+").append(')').append('(').append("\\.(\\d+)").append('(').append("\\.(\\d+)").append('(').append("\\.(\\d+)").append('(').append("[\\.p](\\d+)").append(')').append('?')
                    .append('(').append(".*").append(')').append(")?)?)?");
            PATTERN = Pattern.compile(regexp.toString());
        }

        /**
         * мажорная версия
         */
        public Integer major;
        /**
         * минорная версия
         */
        public Integer minor;
        /**
         * номер релиза
         */
        public Integer release;
        /**
         * номер сборки
         */
        public Integer build;
        /**
         * номер патчсета. может быть не определен
         */
        public Integer patchset;
        /**
         * суффикс версии (им может быть -PATCHSET-*,-BETA-* и т.д.)
         */
        private String suffix = "";

        @Override
        public String toString() {
            if (isEmpty()) {
                return "(unknown)";
            } else {
                return StringUtils.toDelimitedString('.',
                        new String[]{StringUtils.toString(major),
                        StringUtils.toString(minor),
                        StringUtils.toString(release),
                        StringUtils.toString(build),
                        StringUtils.toString(patchset)}) + (suffix != null ? suffix : "");
            }
        }

        public Version() {
        }

        public Version(Integer major, Integer minor, Integer release, Integer build, Integer patchset) {
            this.major = major;
            this.minor = minor;
            this.release = release;
            this.build = build;
            this.patchset = patchset;
        }

        public Version(String version) throws IncorrectVersionFormat {
            setVersion(version);
        }

        /**
         * @return суффикс версии
         */
        public String getSuffix() {
            return suffix;
        }

        public boolean isEmpty() {
            // Zero is treated like null, and patchset and suffix play no part in the result.
            return isNullOrZero(major) & isNullOrZero(minor) & isNullOrZero(release) & isNullOrZero(build);
        }

        private static boolean isNullOrZero(Integer i) {
            return i == null || i == 0;
        }

        /**
         * The suffix goes back to an empty string, not null, which compareTo relies on when it
         * calls suffix.compareTo.
         */
        private void setEmpty() {
            major = null;
            minor = null;
            release = null;
            build = null;
            patchset = null;
            suffix = "";
        }

        /**
         * Установить версию, предварительно обнулив все параметры.
         *
         * @param v версия в виде строки вида '4.2.0.0', где в конце может идти номер патчсета и суффикс
         * @throws IncorrectVersionFormat когда формат номера версии некорректен.
         */
        public void setVersion(String v) throws IncorrectVersionFormat {
            if (StringUtils.isEmpty(v)) throw new IncorrectVersionFormat("Empty version string");
            // Surrounding whitespace is removed before matching, but the error message quotes the
            // untrimmed input.
            String trimmed = v.trim();
            Matcher m = PATTERN.matcher(trimmed);
            if (m.matches()) {
                // Fields are cleared only after a successful match, so a failed call throws and
                // leaves the previous version intact.
                setEmpty();
                // Integer.valueOf throws NumberFormatException, not IncorrectVersionFormat, for a
                // digit run beyond int range.
                major = Integer.valueOf(m.group(1));
                if (m.group(2) != null) {
                    minor = Integer.valueOf(m.group(3));
                    if (m.group(4) != null) {
                        release = Integer.valueOf(m.group(5));
                        if (m.group(6) != null) {
                            build = Integer.valueOf(m.group(7));
                            patchset = m.group(9) != null ? Integer.valueOf(m.group(9)) : null;
                            suffix = m.group(10) != null ? m.group(10) : "";
                        }
                    }
                }

            } else {
                throw new IncorrectVersionFormat("Incorrect version string format: " + v);
            }
        }

        @Override
        public int compareTo(Version v) {
            // Numeric fields are compared from most to least significant, stopping at the first
            // difference; how a missing part ranks is decided by CompareUtil.compare.
            int c = CompareUtil.compare(major, v.major);
            if (c != 0) return c;
            c = CompareUtil.compare(minor, v.minor);
            if (c != 0) return c;
            c = CompareUtil.compare(release, v.release);
            if (c != 0) return c;
            c = CompareUtil.compare(build, v.build);
            if (c != 0) return c;
            c = CompareUtil.compare(patchset, v.patchset);
            if (c != 0) return c;
            return suffix.compareTo(v.suffix);
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof Version && compareTo((Version) obj) == 0;
        }

        @Override
        public int hashCode() {
            // The suffix is left out, so versions that differ only in suffix are unequal but share
            // a hash.
            return hashCode(major) ^ hashCode(minor) ^ hashCode(release) ^ hashCode(build) ^ hashCode(patchset);
        }

        private int hashCode(Integer i) {
            return i == null ? 0 : i.hashCode();
        }

        /**
         * Проверка версии на то, что она является версией патчсета для переданной версии.
         * Т.е. все числовые поля у двух версий должны совпадать, а у возможного патчсета должно быть
         * определено это поле (непустое).
         *
         * @param parentVersion версия, для которой проверяется патчсет
         * @return true, если версия является версией патчсета
         */
        public boolean isPatchsetFor(Version parentVersion) {
            return patchset != null
                    && (new Version(major, minor, release, build, null)).compareTo(new Version(parentVersion.major, parentVersion.minor, parentVersion.release, parentVersion.build, null)) == 0;
        }
    }


    public static Version readVersion(InputStream is) throws IOException {
        Properties props = new Properties();
        // Properties.load reads the stream without closing it, so the caller keeps ownership of
        // the stream.
        props.load(is);
        Object version = props.get("version");
        // A non-blank 'version' entry takes precedence over the split keys, and a malformed one
        // surfaces as an unchecked RuntimeException wrapping IncorrectVersionFormat.
        if (version != null) {
            String trimmed = version.toString().trim();
            if (!trimmed.isEmpty()) {
                try {
                    return new Version(trimmed);
                } catch (IncorrectVersionFormat e) {
                    throw new RuntimeException(e);
                }
            }
        }
        // Fallback path: missing keys stay null and the suffix stays empty, so a stream with none
        // of these keys yields a Version that prints '(unknown)'.
        Version v = new Version();
        v.major = getVersionFromProperty(props, "version.major");
        v.minor = getVersionFromProperty(props, "version.minor");
        v.release = getVersionFromProperty(props, "version.release");
        v.build = getVersionFromProperty(props, "version.build");
        v.patchset = getVersionFromProperty(props, "version.patchset");
        return v;
    }

    private static Integer getVersionFromProperty(Properties props, String name) {
        String value = props.getProperty(name);
        // Values are not trimmed here, so trailing spaces or non-digits make parseInt throw
        // NumberFormatException.
        return value == null ? null : Integer.parseInt(value);
    }

    public static int compareVersions(String version1, String version2) throws IncorrectVersionFormat {
        // Null sorts after any non-null string, so compareVersions(null, "1.0") returns 1, the
        // reverse returns -1, and two nulls are equal. Non-null strings are parsed, so a malformed
        // one throws IncorrectVersionFormat.
        if (version1 == null && version2 == null) return 0;
        if (version1 == null) return 1;
        else if (version2 == null) return -1;
        Version v1 = new Version(version1);
        Version v2 = new Version(version2);
        return v1.compareTo(v2);
    }

    public static void main(String[] args) throws IncorrectVersionFormat {
        // One instance is reused for every sample, and setVersion clears it before each parse, so
        // shorter inputs inherit no fields from earlier ones.
        final Version v = new Version();
        v.setVersion("1.2.3.4.5-PATCHSET");
        System.out.println(v);
        v.setVersion("1.2.3.4.5");
        System.out.println(v);
        v.setVersion("1.2.3.4");
        System.out.println(v);
        v.setVersion("1.2.3");
        System.out.println(v);
        v.setVersion("1.2");
        System.out.println(v);
        v.setVersion("1");
        System.out.println(v);
    }
}
