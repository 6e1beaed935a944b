/*
 * Runs a full timeout of error-free frames and expects the probe's last line to declare the client
 * clean, with no summary and a zero error count.
 */
package com.daldelin.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daldelin.logfilter.GlErrorProbe;

import org.junit.jupiter.api.Test;

class ProbeCleanTest {

    @Test
    void saysTheClientIsCleanAfterTheTimeout() {
        ProbeLog.capture();
        long window = ProbeExample.openWindow();
        GlErrorProbe.install();
        // TICKS ticks reach the probe's timeout, which is when the clean verdict is printed.
        for (int tick = 0; tick < ProbeExample.TICKS; tick++) {
            ProbeExample.drawFrame(window);
            GlErrorProbe.tick();
        }
        String log = ProbeLog.text();
        assertTrue(log.endsWith("GL-ошибок не зафиксировано — клиент чистый\n"), log);
        assertFalse(log.contains("Сводка"));
        assertEquals(0, GlErrorProbe.totalErrors());
    }
}
