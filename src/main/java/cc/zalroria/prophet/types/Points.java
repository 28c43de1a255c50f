package cc.zalroria.prophet.types;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * The user's points carried by a sentence: the total after it and the gain it brought. A total of
 * -1 means unknown, so the counter is left as it is.
 */
public class Points implements Serializable, Parcelable {

	private static final long serialVersionUID = 1L;

	private int totalPoints = -1;
	private int gain = 0;

	public Points() {
	}

	public Points(Parcel in) {
		totalPoints = in.readInt();
		gain = in.readInt();
	}

	public int getTotalPoints() {
		return totalPoints;
	}

	public void setTotalPoints(int _totalPoints) {
		totalPoints = _totalPoints;
	}

	public int getGain() {
		return gain;
	}

	public void setGain(int _gain) {
		gain = _gain;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(totalPoints);
		dest.writeInt(gain);
	}

	public static final Parcelable.Creator<Points> CREATOR = new Parcelable.Creator<Points>() {
		public Points createFromParcel(Parcel in) {
			return new Points(in);
		}

		public Points[] newArray(int size) {
			return new Points[size];
		}
	};
}
