package probability;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * How likely the market is to reach a price by the requested time: the price and the probability
 * (0..1). Parcelable, so an exit strategy screen keeps it across recreation.
 */
public class PriceProbability implements Parcelable {

    public static final Creator<PriceProbability> CREATOR = new Creator<PriceProbability>() {
        @Override
        public PriceProbability createFromParcel(Parcel in) {
            return new PriceProbability(in.readDouble(), in.readDouble());
        }

        @Override
        public PriceProbability[] newArray(int size) {
            return new PriceProbability[size];
        }
    };

    private final double price;
    private final double probability;

    public PriceProbability(double price, double probability) {
        this.price = price;
        this.probability = probability;
    }

    public double getPrice() {
        return price;
    }

    public double getProbability() {
        return probability;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(price);
        dest.writeDouble(probability);
    }

    @Override
    public String toString() {
        return "PriceProbability[price=" + price + ", probability=" + probability + "]";
    }
}
