/*
 * Checks the report budget. Of twelve error sources, only eight get a stack report. The summary
 * appears exactly at the 300th error. After that, errors are still counted but nothing more is
 * logged, even at the timeout.
 */
package com.daldelin.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daldelin.logfilter.GlErrorProbe;

import org.junit.jupiter.api.Test;

class ProbeBudgetTest {

    @Test
    void reportsEightStacksAndSumsUpAtTheBudget() {
        ProbeLog.capture();
        ProbeExample.openWindow();
        GlErrorProbe.install();
        // Depths 0 to 9 give ten distinct stacks for one call site; the two loop call sites below
        // bring the sources to twelve.
        for (int depth = 0; depth < 10; depth++) badEnableAtDepth(depth);
        // From 10 up to 298 is 289 more errors, bringing the count to 299, one short of the
        // summary.
        for (int i = 10; i < 299; i++) ProbeExample.badEnable();
        assertFalse(ProbeLog.text().contains("Сводка"));

        ProbeExample.badEnable();
        String log = ProbeLog.text();
        assertEquals(8, ProbeLog.count(log, "уникальный стек"));
        assertTrue(log.contains("Сводка GL-ошибок (300 шт. разобрано, 12 уникальных источников)"), log);
        assertEquals(8, ProbeLog.count(log, " раз | "));

        for (int i = 0; i < 5; i++) ProbeExample.badEnable();
        for (int tick = 0; tick < ProbeExample.TICKS; tick++) GlErrorProbe.tick();
        // Five more errors and a full timeout of ticks leave the log unchanged.
        assertEquals(log, ProbeLog.text());
        assertEquals(305, GlErrorProbe.totalErrors());
    }

    /** Each depth gives the same GL call a stack of its own. */
    private static void badEnableAtDepth(int depth) {
        // Each level of recursion adds one frame, so every depth reaches the bad call through a
        // stack of different height.
        if (depth > 0) badEnableAtDepth(depth - 1);
        else ProbeExample.badEnable();
    }
}
