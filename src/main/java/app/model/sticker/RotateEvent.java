package app.model.sticker;

/**
 * A turn picked on the rotation page, in degrees: 90 to the right, 270 to the left.
 */
public class RotateEvent {

    public int degrees;

    public RotateEvent(int degrees) {
        this.degrees = degrees;
    }
}
