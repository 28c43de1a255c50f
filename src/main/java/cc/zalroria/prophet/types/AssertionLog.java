/*
 * Records one operation on a named item together with its date, and carries it through Java
 * serialization and Android Parcels. In a Parcel the operation travels as its lowercase name and
 * the date as text in DATE_PATTERN. The Parcel constructor reverses both steps: an unrecognised
 * operation string becomes UNKNOWN, and an unparsable date prints a stack trace and leaves date
 * null.
 */
package cc.zalroria.prophet.types;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AssertionLog implements Parcelable, Serializable {
  private static final long serialVersionUID = -1774932837343767402L;

  public static enum Operation implements Serializable {
    ASSERT, REPLACE, UNKNOWN, ASSERT_QUESTION;

    @Override
    public String toString() {
      // Lowercases with Locale.ROOT so the result does not depend on the device locale, where some
      // languages lowercase 'I' differently. stringToOperation compares against these lowercase
      // forms.
      return super.toString().toLowerCase(Locale.ROOT);
    }

    /**
     * Matches the exact lowercase strings; anything else maps to UNKNOWN. A null argument throws
     * NullPointerException because equals is called on it.
     */
    public static Operation stringToOperation(String operation) {
      return operation.equals("assert") ? ASSERT : (operation.equals("replace") ? REPLACE : (operation
          .equals("assert_question") ? ASSERT_QUESTION : UNKNOWN));
    }
  }

  /** Down to the millisecond, so the date comes back from a Parcel as it was. */
  private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS Z";

  private Operation operation;
  private String wholeName;
  private Date date;

  public AssertionLog(Operation operation, String wholeName, Date date) {
    this.operation = operation;
    this.wholeName = wholeName;
    this.date = date;
  }

  public void setOperation(Operation operation) {
    this.operation = operation;
  }

  public Operation getOperation() {
    return operation;
  }

  public void setDate(Date date) {
    this.date = date;
  }

  public Date getDate() {
    return date;
  }

  public void setWholeName(String wholeName) {
    this.wholeName = wholeName;
  }

  public String getWholeName() {
    return wholeName;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // operation and date must be non-null here, since both are dereferenced when written.
    dest.writeString(operation.toString());
    dest.writeString(wholeName);
    // A new formatter is made on each call, so no instance is shared across threads;
    // SimpleDateFormat is not thread-safe. The Z field records the zone offset, so parsing the
    // text yields the same instant.
    SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN);
    dest.writeString(sdf.format(date));

  }

  public static final Parcelable.Creator<AssertionLog> CREATOR = new Parcelable.Creator<AssertionLog>() {

    @Override
    public AssertionLog createFromParcel(Parcel in) {
      return new AssertionLog(in);
    }

    @Override
    public AssertionLog[] newArray(int size) {
      return new AssertionLog[size];
    }

  };

  public AssertionLog(Parcel in) {
    operation = Operation.stringToOperation(in.readString());
    wholeName = in.readString();
    SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN);
    try {
      date = sdf.parse(in.readString());
    } catch (ParseException e) {
      e.printStackTrace();
    }
  }

}
