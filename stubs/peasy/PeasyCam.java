/*
 * Stand-in for the PeasyCam camera library, which no package registry serves. It holds only the
 * members the n0rad sketch calls: a camera that orbits a look-at point at a given distance, turned
 * by Euler angles or about its own axes, and a HUD mode that draws in screen pixels. Mouse
 * orbiting is not part of it; the sketch switches it off.
 */
package peasy;

import java.lang.reflect.Method;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PMatrix3D;
import processing.opengl.PGraphicsOpenGL;

public class PeasyCam {
    private final PApplet p;
    private final float[] center;
    private double distance;
    private double minDistance = 1;
    private double maxDistance = Double.MAX_VALUE;
    // Columns are the camera's own x, y and z axes in world space; identity looks down -Z, +Y down.
    private final PMatrix3D rotation = new PMatrix3D();
    private boolean active = true;
    private boolean hudDepthTest;

    public PeasyCam(PApplet parent, double lookAtX, double lookAtY, double lookAtZ, double distance) {
        p = parent;
        center = new float[] { (float) lookAtX, (float) lookAtY, (float) lookAtZ };
        this.distance = distance;
        apply();
    }

    public void setMinimumDistance(double minimum) {
        minDistance = minimum;
    }

    public void setMaximumDistance(double maximum) {
        maxDistance = maximum;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public float[] getLookAt() {
        return center.clone();
    }

    public void lookAt(double x, double y, double z, double distance) {
        center[0] = (float) x;
        center[1] = (float) y;
        center[2] = (float) z;
        this.distance = Math.min(maxDistance, Math.max(minDistance, distance));
        apply();
    }

    /** Turns about the camera's own x axis. */
    public void rotateX(double angle) {
        rotation.rotateX((float) angle);
        apply();
    }

    /** Turns about the camera's own y axis. */
    public void rotateY(double angle) {
        rotation.rotateY((float) angle);
        apply();
    }

    /** The orientation is Rx(x) * Ry(y) * Rz(z), the angles getRotations returns. */
    public void setRotations(double x, double y, double z) {
        rotation.reset();
        rotation.rotateX((float) x);
        rotation.rotateY((float) y);
        rotation.rotateZ((float) z);
        apply();
    }

    public float[] getRotations() {
        float y = (float) Math.asin(Math.max(-1, Math.min(1, rotation.m02)));
        float x = (float) Math.atan2(-rotation.m12, rotation.m22);
        float z = (float) Math.atan2(-rotation.m01, rotation.m00);
        return new float[] { x, y, z };
    }

    /** Screen pixels from here to endHUD: origin top left, no depth test, no 3D camera. */
    public void beginHUD() {
        PGraphicsOpenGL g = (PGraphicsOpenGL) p.g;
        hudDepthTest = !hint(g, PConstants.DISABLE_DEPTH_TEST);
        g.hint(PConstants.DISABLE_DEPTH_TEST);
        // pushMatrix keeps the camera with the modelview, so popMatrix brings both back.
        g.pushMatrix();
        g.resetMatrix();
        g.pushProjection();
        g.ortho(0, g.width, -g.height, 0, -Float.MAX_VALUE, Float.MAX_VALUE);
    }

    public void endHUD() {
        PGraphicsOpenGL g = (PGraphicsOpenGL) p.g;
        g.popProjection();
        g.popMatrix();
        if (hudDepthTest) g.hint(PConstants.ENABLE_DEPTH_TEST);
    }

    // PGraphicsOpenGL keeps its hints behind a protected getter; looked up once, since the HUD
    // opens many times a frame.
    private static final Method GET_HINT = getHintMethod();

    private static Method getHintMethod() {
        try {
            Method getHint = PGraphicsOpenGL.class.getDeclaredMethod("getHint", int.class);
            getHint.setAccessible(true);
            return getHint;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean hint(PGraphicsOpenGL g, int which) {
        try {
            return (Boolean) GET_HINT.invoke(g, which);
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    // Sets the sketch's camera from the look-at point, the distance and the orientation.
    private void apply() {
        float[] back = axis(2);
        float[] up = axis(1);
        float eyeX = center[0] + back[0] * (float) distance;
        float eyeY = center[1] + back[1] * (float) distance;
        float eyeZ = center[2] + back[2] * (float) distance;
        // Looking along -back keeps the view defined at distance 0, where the eye stands on the point.
        p.camera(eyeX, eyeY, eyeZ, eyeX - back[0], eyeY - back[1], eyeZ - back[2], up[0], up[1], up[2]);
    }

    private float[] axis(int column) {
        float[] m = rotation.get(new float[16]);
        return new float[] { m[column], m[4 + column], m[8 + column] };
    }
}
