/*
 * Holds a user's identity, session token, points and preference flags, and lets the object travel
 * through an Android Parcel. The Parcel constructor must read fields in exactly the order
 * writeToParcel writes them. showCycL and email are not written to the Parcel, so a restored copy
 * has them as false and null.
 */
package cc.zalroria.types;

import android.os.Parcel;
import android.os.Parcelable;

public class User implements Parcelable {
	/**
	 * Stays -1 until a constructor or setId assigns an id.
	 */
	private int id = -1;
	private boolean authenticated = false;
	private String sFirstName = null;
	private String sLastName = null;
	private int points = 0;
	private boolean showCycL = false;
	private boolean developer = false;
	private boolean allowCatNoises = false;
	private String prophetToken = null;
	private String email = null;
	
	public User() {
	}

	public User(int _id) {
		setId(_id);
	}

	public User(int id, boolean auth, boolean showCycL , boolean developer) {
		this.id = id;
		this.authenticated = auth;
		this.showCycL = showCycL;
		this.setDeveloper(developer);
	}

	/**
	 * Reads first name, last name, points, authenticated, token, developer, cat-noise flag, then
	 * id. Booleans arrive as ints, and only 1 counts as true.
	 */
	public User(Parcel in) {
		sFirstName = in.readString();
		sLastName = in.readString();
		points = in.readInt();
		authenticated = in.readInt() == 1;
		prophetToken = in.readString();
		developer = in.readInt() == 1;
		this.setAllowCatNoises(in.readInt() == 1);
		id = in.readInt();
	}

	public User(String _token) {
		prophetToken = _token;
	}

	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
		public User createFromParcel(Parcel in) {
			return new User(in);
		}

		public User[] newArray(int size) {
			return new User[size];
		}
	};

	/**
	 * Any field added here must be read at the same position in the Parcel constructor, or every
	 * later field is read shifted.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(sFirstName);
		dest.writeString(sLastName);
		dest.writeInt(points);
		dest.writeInt(authenticated ? 1 : 0);
		dest.writeString(prophetToken);
		dest.writeInt(developer ? 1 : 0);
		dest.writeInt(isAllowCatNoises() ? 1 : 0);
		dest.writeInt(id);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

	public void setAuthenticated(boolean authenticated) {
		this.authenticated = authenticated;
	}

	/**
	 * An empty string is stored as null. null itself also stays null.
	 */
	public void setName(String _name) {
		if ("".equals(_name))
			sFirstName = null;
		else
			sFirstName = _name;
	}

	public void setSurname(String _surname) {
		if ("".equals(_surname))
			sLastName = null;
		else
			sLastName = _surname;
	}

	/**
	 * Missing parts print as "null", so a first name "Ann" with no surname gives "Ann null".
	 */
	public String getFullName() {
		return sFirstName + " " + sLastName;
	}

	public String getName() {
		return sFirstName;
	}

	public String getSurname() {
		return sLastName;
	}

	/**
	 * Id 42 gives "#$ZalroRiaUser42". An unset id gives "#$ZalroRiaUser-1".
	 */
	public String generateCycUserName() {
		return "#$ZalroRiaUser" + getId();
	}

	public void setPoints(int _points) {
		points = _points;
	}

	public int getPoints() {
		return points;
	}

	public boolean isShowCycL() {
		return showCycL;
	}

	public void setShowCycL(boolean cycLShown) {
		showCycL = cycLShown;
	}

	public boolean isDeveloper() {
		return developer;
	}

	public void setDeveloper(boolean developer) {
		this.developer = developer;
	}

	@Override
	public String toString() {
		return getFullName();
	}

	public String getToken() {
		return prophetToken;
	}

	public void setToken(String prophetToken) {
		this.prophetToken = prophetToken;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String _email) {
		email = _email;
	}

	public boolean isAllowCatNoises() {
		return allowCatNoises;
	}

	public void setAllowCatNoises(boolean allowCatNoises) {
		this.allowCatNoises = allowCatNoises;
	}

}
