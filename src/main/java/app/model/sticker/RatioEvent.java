package app.model.sticker;

/**
 * The aspect ratio picked on the ratio page: 1:1 is 1, 9:16 is 2, 16:9 is 3, 3:4 is 4 and 4:3
 * is 5.
 */
public class RatioEvent {

    public int ratio;

    public RatioEvent(int ratio) {
        this.ratio = ratio;
    }
}
