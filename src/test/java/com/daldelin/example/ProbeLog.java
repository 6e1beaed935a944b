package com.daldelin.example;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/** What the probe logs: slf4j-simple writes to System.err, which it looks up at every line. */
final class ProbeLog {

    private static final ByteArrayOutputStream ERR = new ByteArrayOutputStream();

    private ProbeLog() {}

    static void capture() {
        // Autoflush, so every logged line is in ERR before text() reads it.
        System.setErr(new PrintStream(ERR, true, StandardCharsets.UTF_8));
    }

    static String text() {
        return ERR.toString(StandardCharsets.UTF_8);
    }

    static int count(String text, String part) {
        // Limit -1 keeps a trailing empty piece, so a match at the very end still counts; "a|b|"
        // split on "|" gives 3 pieces, 2 matches.
        return text.split(Pattern.quote(part), -1).length - 1;
    }
}
