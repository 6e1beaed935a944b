/*
 * Checks that an install attempted with no current GL context only logs a warning and leaves the
 * probe off for good: a later install, an error and a full timeout add nothing to the log or the
 * count.
 */
package com.daldelin.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daldelin.logfilter.GlErrorProbe;

import org.junit.jupiter.api.Test;

class ProbeNotInstalledTest {

    @Test
    void installWithoutContextIsNotRetried() {
        ProbeLog.capture();
        GlErrorProbe.install();
        String log = ProbeLog.text();
        assertTrue(log.startsWith("[main] WARN DaldelinGlProbe - Проба не установлена: "), log);

        ProbeExample.openWindow();
        GlErrorProbe.install();
        ProbeExample.badEnable();
        for (int tick = 0; tick < ProbeExample.TICKS; tick++) GlErrorProbe.tick();
        assertEquals(log, ProbeLog.text());
        assertEquals(0, GlErrorProbe.totalErrors());
    }
}
