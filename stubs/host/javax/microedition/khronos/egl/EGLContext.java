package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;

/**
 * Stand-in for the device's GPU behind EGL (a device, which the host does not have; Robolectric
 * loads these javax classes outside its sandbox, so no shadow can reach them): one display with
 * one configuration, whose largest texture is 4096 pixels. On the test class path it comes
 * before android-all's copy, whose EGL needs native code.
 */
public abstract class EGLContext {
    private static final int EGL_MAX_PBUFFER_WIDTH = 12332;
    private static final EGLDisplay DISPLAY = new EGLDisplay() { };
    private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(EGL10.class.getClassLoader(),
            new Class<?>[]{EGL10.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "eglGetDisplay":
                        return DISPLAY;
                    case "eglGetConfigs":
                        ((int[]) args[3])[0] = 1;
                        return true;
                    case "eglGetConfigAttrib":
                        ((int[]) args[3])[0] = (Integer) args[2] == EGL_MAX_PBUFFER_WIDTH ? 4096 : 0;
                        return true;
                    default:
                        return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                }
            });

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();
}
