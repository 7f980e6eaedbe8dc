package ru.is.servers.mcis.api.v1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Сканирует строки источника в поисках вызовов:
 *   kk_const.getConstV('...')
 *   kk_permit.existsPermitAccess(<userId>, '<permitName>', <date>)
 *
 * Результаты доступны через getMatchedLines() и getExtractedValues().
 *
 * Использование:
 *   AccessCallScanner scanner = new AccessCallScanner();
 *   for (String line : lines) scanner.acceptLine(line);
 *   List<String> values = scanner.getExtractedValues();
 */
public final class AccessCallScanner {

    // ---------------------------------------------------------------
    // Паттерны
    // ---------------------------------------------------------------

    /**
     * kk_const.getConstV('имя', ...)
     * Захватывает строку-константу в первом аргументе.
     */
    private static final Pattern CONST_CALL = Pattern.compile(
        "kk_const\\s*\\.\\s*getconstv\\s*\\(\\s*'([^']+)'",
        Pattern.CASE_INSENSITIVE
    );

    /**
     * kk_permit.existsPermitAccess(userN, 'permitName', date)
     * Захватывает первую строковую константу среди аргументов вызова
     * (до первой закрывающей скобки).
     *
     * Алгоритм:
     *   kk_permit.existsPermitAccess\s*\(   — имя функции и открывающая скобка
     *   [^)]*?                              — аргументы перед строковой константой
     *   '([^']+)'                           — строковая константа (захват)
     */
    private static final Pattern PERMIT_CALL = Pattern.compile(
        "kk_permit\\s*\\.\\s*existspermitaccess\\s*\\([^)]*?'([^']+)'",
        Pattern.CASE_INSENSITIVE
    );

    // ---------------------------------------------------------------
    // Внутреннее состояние
    // ---------------------------------------------------------------

    private final List<String>      matchedLines    = new ArrayList<>();
    private final Set<String>       extractedValues = new LinkedHashSet<>();

    // ---------------------------------------------------------------
    // API
    // ---------------------------------------------------------------

    public void acceptLine(String line) {
        boolean matched = false;

        // Быстрый префильтр по подстроке — чтобы не запускать оба regex на каждой строке
        String lower = line.toLowerCase();

        if (lower.contains("kk_const")) {
            Matcher m = CONST_CALL.matcher(line);
            while (m.find()) {
                extractedValues.add("Конст: " + m.group(1));
                matched = true;
            }
        }

        if (lower.contains("kk_permit")) {
            Matcher m = PERMIT_CALL.matcher(line);
            while (m.find()) {
                extractedValues.add("Доступ: " + m.group(1));
                matched = true;
            }
        }

        if (matched) {
            matchedLines.add(line);
        }
    }

    /** Исходные строки с найденными вызовами. */
    public List<String> getMatchedLines() {
        return Collections.unmodifiableList(matchedLines);
    }

    /**
     * Список извлечённых значений в формате:
     *   Конст: MyApp.order.max_size
     *   Доступ: operator
     */
    public List<String> getExtractedValues() {
        return new ArrayList<>(extractedValues);
    }
}
