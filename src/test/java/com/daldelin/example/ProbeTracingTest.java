/*
 * Checks per-site reporting. Repeated errors from one stack are reported once. The injected error
 * messages add a third stack and a single memory note. The summary waits for the 1200th tick,
 * after which errors are counted but not logged.
 */
package com.daldelin.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daldelin.logfilter.GlErrorProbe;

import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.KHRDebug;

class ProbeTracingTest {

    @Test
    void reportsEachCallSiteOnceAndSumsUpAtTheTimeout() {
        ProbeLog.capture();
        ProbeExample.openWindow();
        GlErrorProbe.install();
        // Three errors from one site yield one stack report.
        for (int i = 0; i < 3; i++) ProbeExample.badEnable();
        ProbeExample.badDraw();
        for (int i = 0; i < 2; i++) {
            // Injected as application error messages naming GL_OUT_OF_MEMORY; the two of them
            // still give one memory note.
            KHRDebug.glDebugMessageInsert(KHRDebug.GL_DEBUG_SOURCE_APPLICATION, KHRDebug.GL_DEBUG_TYPE_ERROR,
                1, KHRDebug.GL_DEBUG_SEVERITY_HIGH, "GL_OUT_OF_MEMORY made by the test");
        }
        // Starting at 1 runs 1199 ticks, one short of the timeout.
        for (int tick = 1; tick < ProbeExample.TICKS; tick++) GlErrorProbe.tick();
        String reports = ProbeLog.text();
        assertTrue(reports.startsWith("[main] INFO DaldelinGlProbe - Проба установлена"), reports);
        assertEquals(3, ProbeLog.count(reports, "уникальный стек"));
        assertTrue(reports.contains("): GL_INVALID_ENUM in glEnable(0xffff)\n"
            + "\tat org.lwjgl.opengl.GL11C.glEnable(Native Method)\n\tat org.lwjgl.opengl.GL11.glEnable("), reports);
        assertTrue(reports.contains("ProbeExample.badEnable") && reports.contains("ProbeExample.badDraw"));
        assertEquals(1, ProbeLog.count(reports, "Память при первом GL_OUT_OF_MEMORY"));
        assertFalse(reports.contains("Сводка"));

        GlErrorProbe.tick();
        String summary = ProbeLog.text().substring(reports.length());
        // 6 is 3 from badEnable, 1 from badDraw and 2 injected messages.
        assertTrue(summary.startsWith("[main] INFO DaldelinGlProbe - Таймаут пробы (60 с): GL-ошибок за это время — 6"));
        int enable = summary.indexOf("ProbeExample.badEnable");
        assertTrue(0 < summary.indexOf("3 раз |") && summary.indexOf("3 раз |") < enable && enable < summary.indexOf("ProbeExample.badDraw"), summary);

        String log = ProbeLog.text();
        ProbeExample.badEnable();
        assertEquals(log, ProbeLog.text());
        // The error made after the summary is counted, 6 + 1, yet not logged.
        assertEquals(7, GlErrorProbe.totalErrors());
    }
}
