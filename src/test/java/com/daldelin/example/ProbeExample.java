package com.daldelin.example;

import com.daldelin.logfilter.GlErrorProbe;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;

/**
 * Stand-in for the game client, the probe's host, which is not here: it opens a hidden GLFW window,
 * installs the probe once the context is current and runs 1200 client ticks, a few of them with
 * faulty GL calls from two places. It lives outside com.daldelin.logfilter, whose frames the probe
 * skips, so its own call sites show in the logged stacks.
 */
public final class ProbeExample {

    /**
     * The tests expect the probe's timeout report on the 1200th tick.
     */
    public static final int TICKS = 1200;
    /** Not a valid enum for any GL call. */
    private static final int BAD_ENUM = 0xFFFF;

    private ProbeExample() {}

    public static void main(String[] args) {
        long window = openWindow();
        GlErrorProbe.install();
        for (int tick = 0; tick < TICKS; tick++) {
            drawFrame(window);
            // Fires at ticks 10, 410 and 810: three errors from one call site.
            if (tick % 400 == 10) badEnable();
            // One error from a second call site.
            if (tick == 600) badDraw();
            GlErrorProbe.tick();
        }
        System.out.println("GL errors in total: " + GlErrorProbe.totalErrors());
        GLFW.glfwDestroyWindow(window);
        GLFW.glfwTerminate();
    }

    /** Opens a hidden window, makes its GL context current and creates the GL capabilities. */
    public static long openWindow() {
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW init failed");
        // Hidden, so the tests need no visible window.
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        long window = GLFW.glfwCreateWindow(320, 240, "GlErrorProbe example", 0L, 0L);
        if (window == 0L) throw new IllegalStateException("no GL window");
        // The context must be current before createCapabilities, and before the probe is
        // installed.
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
        return window;
    }

    public static void drawFrame(long window) {
        GL11.glClearColor(0.1f, 0.2f, 0.3f, 1f);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        GLFW.glfwSwapBuffers(window);
    }

    public static void badEnable() {
        GL11.glEnable(BAD_ENUM);
    }

    public static void badDraw() {
        GL11.glDrawArrays(BAD_ENUM, 0, 3);
    }
}
