package ru.fenrebex.utils;

/**
 * Interface to process characters escaping in strings
 */
public interface Escaper {
    /**
     * Determine if a character needs an escape code in strings.
     * @param ch Input character.
     * @return true if the character needs escaped, otherwise false.
     */
    boolean needsEscape(char ch);

    /**
     * Get the escape sequence for the given character.
     * @param ch Input character.
     * @return Replacement string for the specified input.
     */
    String getEscapeSequence(char ch);
}
