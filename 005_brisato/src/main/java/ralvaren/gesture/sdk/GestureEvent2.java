package ralvaren.gesture.sdk;

/**
 * One recognized hand gesture from the gesture source; gesture holds its code.
 */
public class GestureEvent2 {
    private final int gesture;

    public GestureEvent2(int gesture) {
        this.gesture = gesture;
    }

    public int getGesture() {
        return gesture;
    }
}
