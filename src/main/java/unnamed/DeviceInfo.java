/*
 * A single static slot, shared by the whole process, for the device's GL renderer name.
 */
package unnamed;

public class DeviceInfo {
    /** GL_RENDERER of the device, recorded by the panel's GL surface when it reports a size. */
    public static String glRenderer;
}
