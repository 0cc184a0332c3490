package org.lwjgl.glfw;

/**
 * Stand-in for LWJGL's GLFW buffer swap, the call the real client makes once a frame; not the
 * product's code. The stand-in game calls it from its frame loop, so the launcher's performance
 * agent has frames to count.
 */
public final class GLFW {

    private GLFW() {}

    public static void glfwSwapBuffers(long window) {
        // nothing to show: the stand-in draws no OpenGL frame
    }
}
