/*
 * Captures OpenGL errors through the KHR_debug message callback and ties each one to the Java call
 * stack that caused it. install() registers the callback in synchronous mode, so the driver calls
 * it on the thread that issued the failing GL call, and captureStack() can see that caller.
 * onError() counts every error, groups the first TRACE_BUDGET errors by stack text and logs new
 * stacks as they appear. finish() switches synchronous mode off and prints a summary. It runs
 * either when the budget is used up or once tick(), called once per tick, reaches
 * SYNC_TIMEOUT_TICKS. All state is static and shared between these calls.
 */
package com.daldelin.logfilter;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.opengl.GLDebugMessageCallback;
import org.lwjgl.opengl.KHRDebug;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GlErrorProbe {

    private static final Logger LOGGER = LoggerFactory.getLogger("DaldelinGlProbe");

    /** Сколько первых (с учётом повторов) GL-ошибок разбираем. */
    private static final int TRACE_BUDGET = 300;
    /** Сколько уникальных источников показываем подробно. */
    private static final int MAX_UNIQUE_REPORTS = 8;
    /** Максимум тиков пробы (60 с при 20 TPS) — чтобы не сидеть вечно с включённым sync. */
    private static final int SYNC_TIMEOUT_TICKS = 20 * 60;

    /**
     * Counts ticks only while synchronous mode is on and is never reset, so the timeout fires at
     * most once.
     */
    private static int ticks = 0;
    private static GLDebugMessageCallback callback; // держим ссылку — иначе GC съест, LWJGL рухнет при вызове
    /**
     * Keyed by the filtered stack text; each value keeps the hit count and the GL message of the
     * first error from that stack.
     */
    private static final Map<String, Counter> byStack = new HashMap<>();
    /**
     * Counts errors whose stack was captured, capped at TRACE_BUDGET; reported likewise caps
     * immediate logs at MAX_UNIQUE_REPORTS.
     */
    private static int traced = 0;
    private static int reported = 0;
    private static volatile long totalErrors = 0;
    private static volatile boolean syncEnabled = false;
    private static boolean installed = false;
    private static boolean memoryReported = false;

    private GlErrorProbe() {}

    private static final class Counter {
        /**
         * Starts at 1 because a Counter is created by the error that first produces its stack.
         */
        long hits = 1;
        final String glMessage;
        Counter(String glMessage) { this.glMessage = glMessage; }
    }

    /** Шаг 1: подключить колбэк отладки. */
    public static void install() {
        // The flag is set before any check, so an unsupported or failed install is not retried on
        // later calls.
        if (installed) return;
        installed = true;
        try {
            GLCapabilities caps = GL.getCapabilities();
            // Without KHR_debug no callback is registered and syncEnabled stays false, so tick()
            // does nothing.
            if (caps == null || !caps.GL_KHR_debug) {
                LOGGER.info("GL_KHR_debug недоступен — проба не активна");
                return;
            }
            callback = GLDebugMessageCallback.create((source, type, id, severity, length, message, userParam) -> {
                try {
                    // Drops any non-error message that still reaches the callback despite the
                    // message filter set below.
                    if (type != KHRDebug.GL_DEBUG_TYPE_ERROR) return;
                    onError(GLDebugMessageCallback.getMessage(length, message));
                } catch (Throwable ignored) {
                    // исключение не должно уйти из колбэка обратно в драйвер
                }
            });
            KHRDebug.glDebugMessageCallback(callback, 0L);
            GL11.glEnable(KHRDebug.GL_DEBUG_OUTPUT);
            GL11.glEnable(KHRDebug.GL_DEBUG_OUTPUT_SYNCHRONOUS);
            // Set only after the GL state changes succeed; if one throws, the catch leaves this
            // false.
            syncEnabled = true;
            // глушим все сообщения, затем оставляем только ошибки
            KHRDebug.glDebugMessageControl(GL11.GL_DONT_CARE, GL11.GL_DONT_CARE, GL11.GL_DONT_CARE, (int[]) null, false);
            KHRDebug.glDebugMessageControl(GL11.GL_DONT_CARE, KHRDebug.GL_DEBUG_TYPE_ERROR, GL11.GL_DONT_CARE, (int[]) null, true);
            LOGGER.info("Проба установлена: разбираю первые {} GL-ошибок со стектрейсом", TRACE_BUDGET);
        } catch (Throwable t) {
            LOGGER.warn("Проба не установлена: {}", t.toString());
            syncEnabled = false;
        }
    }

    /** Шаг 2: вызывать каждый тик. Через {@link #SYNC_TIMEOUT_TICKS} тиков снимает синхронный режим. */
    public static void tick() {
        if (!syncEnabled) return;
        // Example: at 20 ticks per second, the 1200th call reaches the limit, logs 60 seconds and
        // calls finish(), which clears syncEnabled so later calls return at once.
        if (++ticks >= SYNC_TIMEOUT_TICKS) {
            LOGGER.info("Таймаут пробы ({} с): GL-ошибок за это время — {}", SYNC_TIMEOUT_TICKS / 20, totalErrors);
            finish();
        }
    }

    private static void onError(String glMessage) {
        totalErrors++;
        // Runs before the budget check, so the one-time memory snapshot is still logged after
        // tracing has ended.
        if (!memoryReported && glMessage != null && glMessage.contains("OUT_OF_MEMORY")) {
            memoryReported = true;
            LOGGER.error("Память при первом GL_OUT_OF_MEMORY: {}", memorySnapshot());
        }
        if (traced >= TRACE_BUDGET || !syncEnabled) return; // уже разобрали достаточно — только считаем
        traced++;

        // Errors from the same call site give identical strings, so they collapse into one map
        // entry.
        String stack = captureStack();
        Counter c = byStack.get(stack);
        if (c != null) {
            c.hits++;
        } else {
            byStack.put(stack, new Counter(glMessage));
            // Stacks past this limit still enter the map and can appear in the summary, but are
            // not logged when they first occur.
            if (reported < MAX_UNIQUE_REPORTS) {
                reported++;
                LOGGER.error("GL-ошибка #{} (уникальный стек {}/{}): {}\n{}",
                    totalErrors, reported, MAX_UNIQUE_REPORTS, glMessage, stack);
            }
        }
        // This is reached only on the error that uses up the budget. Debug output stays on
        // afterwards, asynchronous and so maybe on a driver thread (hence the volatile fields), so
        // later errors still raise totalErrors through the early return above.
        if (traced >= TRACE_BUDGET) finish();
    }

    /** Стек колбэка отбрасываем, стек самой пробы — тоже, источник ошибки начинается дальше. */
    private static String captureStack() {
        StringBuilder sb = new StringBuilder(512);
        int printed = 0;
        // Skips frames of this package, the LWJGL system layer and the callback class, so the
        // first kept frame is the code that issued the GL call; at most 18 frames are kept.
        for (StackTraceElement el : new Throwable().getStackTrace()) {
            String cn = el.getClassName();
            if (cn.startsWith("com.daldelin.logfilter.") || cn.startsWith("org.lwjgl.system.")
                || cn.startsWith("org.lwjgl.opengl.GLDebugMessageCallback")) continue;
            sb.append("\tat ").append(el).append('\n');
            if (++printed >= 18) break;
        }
        return sb.toString();
    }

    /** Форматируется только при первой ошибке — обычный кадр это не трогает. */
    private static String memorySnapshot() {
        // Integer division into mebibytes, so sizes under 1 MiB print as 0.
        final long mb = 1024L * 1024L;
        Runtime rt = Runtime.getRuntime();
        StringBuilder sb = new StringBuilder(160);
        sb.append("куча Java занято ").append((rt.totalMemory() - rt.freeMemory()) / mb)
          .append(" / выделено ").append(rt.totalMemory() / mb)
          .append(" / максимум ").append(rt.maxMemory() / mb).append(" МБ");
        try {
            // Physical memory and swap figures need the com.sun.management subtype; on other JVMs
            // only the heap part is printed.
            if (ManagementFactory.getOperatingSystemMXBean() instanceof OperatingSystemMXBean os) {
                sb.append("; ОЗУ свободно ").append(os.getFreeMemorySize() / mb)
                  .append(" из ").append(os.getTotalMemorySize() / mb).append(" МБ")
                  .append("; лимит выделения свободно ").append(os.getFreeSwapSpaceSize() / mb)
                  .append(" из ").append(os.getTotalSwapSpaceSize() / mb).append(" МБ");
            }
        } catch (Throwable t) {
            sb.append("; ОЗУ системы не прочитана: ").append(t);
        }
        return sb.toString();
    }

    private static void finish() {
        // Both the timeout and the budget path can reach this method, and after the first run the
        // flag is false, so the summary prints once.
        if (!syncEnabled) return;
        GL11.glDisable(KHRDebug.GL_DEBUG_OUTPUT_SYNCHRONOUS);
        syncEnabled = false;
        if (traced == 0) {
            LOGGER.info("GL-ошибок не зафиксировано — клиент чистый");
            return;
        }
        LOGGER.error("=== Сводка GL-ошибок ({} шт. разобрано, {} уникальных источников) ===", traced, byStack.size());
        // Sorted by hits, highest first, so the summary shows the most frequent stacks, each with
        // its first recorded message.
        byStack.entrySet().stream()
            .sorted((a, b) -> Long.compare(b.getValue().hits, a.getValue().hits))
            .limit(MAX_UNIQUE_REPORTS)
            .forEach(e -> LOGGER.error("{} раз | {}\n{}", e.getValue().hits, e.getValue().glMessage, e.getKey()));
        LOGGER.error("=== Дальше ошибки только считаются, лог не засоряется ===");
    }

    /**
     * finish() does not reset this counter, so the value keeps growing for as long as errors
     * arrive.
     */
    public static long totalErrors() {
        return totalErrors;
    }
}
