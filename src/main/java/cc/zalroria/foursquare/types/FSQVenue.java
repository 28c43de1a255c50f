/*
 * Holds one venue's details as strings plus a distance, for passing between Android components and
 * for sorting. It is Parcelable, writing and reading its fields in one fixed order; compareTo
 * orders by distance while equals and hashCode go by id alone. Setters for address and contact
 * fields ignore null, so those fields keep their empty-string default.
 */
package cc.zalroria.foursquare.types;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Basic object representing an individual venue object as provided by the
 * Foursquare API.
 * 
 */
public class FSQVenue implements Parcelable, Comparable<FSQVenue> {

	/**
	 * Rebuilds a venue through the Parcel constructor; newArray only allocates the array.
	 */
	public static final Parcelable.Creator<FSQVenue> CREATOR = new Parcelable.Creator<FSQVenue>() {
		@Override
		public FSQVenue createFromParcel(Parcel in) {
			return new FSQVenue(in);
		}

		@Override
		public FSQVenue[] newArray(int size) {
			return new FSQVenue[size];
		}
	};
	
	/**
	 * These fields start as empty strings; id and the categories below have no default.
	 */
	private String mContact = "";
	private String mName = "";
	private String mAddress = "";
	private String mCity = "";
	private String mState = "";
	private String mPostalCode = "";
	private String mGeolat = "";
	private String mGeolong = "";
	private String sIconUrl = "";
	
	private float mCurrentDistance;

	private String mId;
	private String mCategory;
	private String mChildCategory;

	public FSQVenue() {}

	/**
	 * Reads in the same order writeToParcel writes: id, contact, name, address, city, state,
	 * postal code, latitude, longitude, category, child category, distance, icon. Changing one
	 * order without the other puts values in the wrong fields.
	 */
	public FSQVenue(Parcel in) {
		mId = in.readString();
		mContact = in.readString();
		mName = in.readString();
		mAddress = in.readString();
		mCity = in.readString();
		mState = in.readString();
		mPostalCode = in.readString();
		mGeolat = in.readString();
		mGeolong = in.readString();
		mCategory = in.readString();
		mChildCategory = in.readString();
		mCurrentDistance = in.readFloat();
		sIconUrl = in.readString();
	}

	public String getAddress() {
		return mAddress;
	}

	public void setAddress(String address) {
		// A null address is ignored and the previous value stays, as in the other address-field
		// setters.
		if (address != null) {
			this.mAddress = address;
		}
	}

	public String getCity() {
		return mCity;
	}

	public void setCity(String city) {
		if (city != null) {
			this.mCity = city;
		}
	}

	public String getGeolat() {
		return mGeolat;
	}

	public void setGeolat(String geolat) {
		if (geolat != null) {
			this.mGeolat = geolat;
		}
	}

	public String getGeolong() {
		return mGeolong;
	}

	public void setGeolong(String geolong) {
		if (geolong != null) {
			this.mGeolong = geolong;
		}
	}

	public String getId() {
		return mId;
	}

	/**
	 * No null check here, unlike the address setters.
	 */
	public void setId(String id) {
		this.mId = id;
	}

	public String getState() {
		return mState;
	}

	public void setState(String state) {
		if (state != null) {
			this.mState = state;
		}
	}

	public String getCategory() {
		return mCategory;
	}

	public void setCategory(String category) {
		this.mCategory = category;
	}

	public void setPostalCode(String postalCode) {
		if (postalCode != null) {
			this.mPostalCode = postalCode;
		}
	}

	public String getPostalCode() {
		return mPostalCode;
	}

	public void setContact(String contact) {
		if (contact != null) {
			this.mContact = contact;
		}
	}

	public String getContact() {
		return mContact;
	}

	public void setChildCategory(String mChildCategory) {
		this.mChildCategory = mChildCategory;
	}

	public String getChildCategory() {
		return mChildCategory;
	}

	/**
	 * Distance is set by the caller and is the only key used by compareTo.
	 */
	public void setCurrentDistance(float mCurrentDistance) {
		this.mCurrentDistance = mCurrentDistance;
	}

	public float getCurrentDistance() {
		return mCurrentDistance;
	}
	
	@Override
	public String toString(){
		return getName();
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are set.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mId);
		dest.writeString(mContact);
		dest.writeString(mName);
		dest.writeString(mAddress);
		dest.writeString(mCity);
		dest.writeString(mState);
		dest.writeString(mPostalCode);
		dest.writeString(mGeolat);
		dest.writeString(mGeolong);
		dest.writeString(mCategory);
		dest.writeString(mChildCategory);
		dest.writeFloat(mCurrentDistance);
		dest.writeString(sIconUrl);
	}

	@Override
	public int compareTo(FSQVenue arg0) {
		// The nearer venue comes first. For example, 10.2 comes before 10.7.
		return Float.compare(mCurrentDistance, arg0.getCurrentDistance());
	}
	/**
	 * Two venues are equal when their ids match, whatever their name or distance; compareTo can
	 * still return 0 for different venues at the same distance.
	 */
	@Override
	public boolean equals(Object obj) {
		return this.mId.equals(((FSQVenue) obj).getId());
	}

	@Override
	public int hashCode() {
		return mId.hashCode();
	}

	
	public void setName(String mName) {
		this.mName = mName;
	}

	public String getName() {
		return mName;
	}

	/**
	 * Unlike the address setters, this accepts null; the icon URL is written last to the parcel.
	 */
	public void setIcon(String sIcon) {
		this.sIconUrl = sIcon;
	}

	public String getIcon() {
		return sIconUrl;
	}
}
