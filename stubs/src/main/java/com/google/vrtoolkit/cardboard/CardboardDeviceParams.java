// Stand-in for the Google Cardboard SDK's com.google.vrtoolkit.cardboard.CardboardDeviceParams
// (the viewer's lens parameters; members NVRConfig and BrisatoVRServiceCardboard call). Distortion
// stands in for the SDK's com.google.vrtoolkit.cardboard.Distortion.
package com.google.vrtoolkit.cardboard;

public class CardboardDeviceParams {

    public enum VerticalAlignmentType {
        BOTTOM
    }

    /** Radial lens distortion coefficients. */
    public static class Distortion {
        private float[] coefficients = new float[0];

        public void setCoefficients(float[] coefficients) {
            this.coefficients = coefficients != null ? coefficients.clone() : new float[0];
        }
    }

    private String vendor;
    private String model;
    private float interLensDistance = 0.06f;
    private VerticalAlignmentType verticalAlignment = VerticalAlignmentType.BOTTOM;
    private float verticalDistanceToLensCenter = 0.035f;
    private float screenToLensDistance = 0.042f;
    private boolean hasMagnet;
    private final FieldOfView leftEyeMaxFov = new FieldOfView();
    private final Distortion distortion = new Distortion();

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setInterLensDistance(float interLensDistance) {
        this.interLensDistance = interLensDistance;
    }

    /** Metres between the lens centres. */
    public float getInterLensDistance() {
        return interLensDistance;
    }

    public void setVerticalAlignment(VerticalAlignmentType verticalAlignment) {
        this.verticalAlignment = verticalAlignment;
    }

    public void setVerticalDistanceToLensCenter(float verticalDistanceToLensCenter) {
        this.verticalDistanceToLensCenter = verticalDistanceToLensCenter;
    }

    public void setScreenToLensDistance(float screenToLensDistance) {
        this.screenToLensDistance = screenToLensDistance;
    }

    public void setHasMagnet(boolean hasMagnet) {
        this.hasMagnet = hasMagnet;
    }

    /** Returned by reference, so callers change the angles in place. */
    public FieldOfView getLeftEyeMaxFov() {
        return leftEyeMaxFov;
    }

    public Distortion getDistortion() {
        return distortion;
    }
}
