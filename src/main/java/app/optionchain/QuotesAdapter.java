package app.optionchain;

/**
 * One point of an option performance chart: x along the price axis, y the profit or loss there.
 * A chart's point list holds null where the line is broken.
 */
public class QuotesAdapter {

    private final float x;
    private final float y;

    public QuotesAdapter(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
