package ru.is.servers.mcis.api.v1;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EndOfFuncParser {

    private static final Pattern END_OF_FUNC = Pattern.compile(
        "^\\s*end\\s*(?:(?!(?:if|loop|case)\\b)([A-Za-z][\\w$#]*)\\s*)?;\\s*$",
        Pattern.CASE_INSENSITIVE
    );

    private EndOfFuncParser() {}

    /**
     * Проверяет, является ли строка строкой {@code end [name];}.
     *
     * @param line строка исходного кода (trailing newline допускается)
     * @return {@code true} если строка содержит конец функции
     */
    public static boolean isEndOfFunc(String line) {
        return END_OF_FUNC.matcher(line).matches();
    }

    /**
     * Извлекает идентификатор функции из строки {@code end <name>;}.
     *
     * @param line строка исходного кода
     * @return {@link Optional} с именем функции, или {@link Optional#empty()}
     *         если это анонимный {@code end;} или строка не подходит
     */
    public static Optional<String> getFuncName(String line) {
        Matcher m = END_OF_FUNC.matcher(line);
        if (!m.matches()) {
            return Optional.empty();
        }
        return Optional.ofNullable(m.group(1));
    }

    /**
     * Варианты {@code end <otherName>;} не закрывают текущую функцию.
     *
     * @param line строка исходного кода
     * @param expectedName имя текущей функции
     * @return {@code true}, если строка относится именно к текущей функции
     */
    public static boolean isEndOfThisFunc(String line, String expectedName) {
        Matcher m = END_OF_FUNC.matcher(line);
        if (!m.matches()) {
            return false;
        }

        String endName = m.group(1);

        return expectedName == null
                ? endName == null
                : expectedName.equalsIgnoreCase(endName == null ? "" : endName.trim());
    }
}
