/* Stand-in for Google's Filament renderer (not served here): a renderer is not rebuilt. It keeps the
 * objects the app creates and lets ai/Model3DRenderer run without native code; it draws nothing. */
package com.google.android.filament;

public class Camera {

    public enum Fov { VERTICAL, HORIZONTAL }

    private final int entity;
    private final double[] projection = new double[4];
    private final double[] lookAt = new double[9];

    Camera(int entity) {
        this.entity = entity;
    }

    public void setProjection(double fovInDegrees, double aspect, double near, double far, Fov direction) {
        projection[0] = fovInDegrees;
        projection[1] = aspect;
        projection[2] = near;
        projection[3] = far;
    }

    public void lookAt(double eyeX, double eyeY, double eyeZ, double centerX, double centerY, double centerZ,
                       double upX, double upY, double upZ) {
        double[] v = {eyeX, eyeY, eyeZ, centerX, centerY, centerZ, upX, upY, upZ};
        System.arraycopy(v, 0, lookAt, 0, 9);
    }
}
