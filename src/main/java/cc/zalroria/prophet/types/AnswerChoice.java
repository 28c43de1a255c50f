/*
 * Holds one answer choice: a display name, optional text, a concept id, an image URL, a Trigger
 * and a ChoiceType. It can be sent through Java serialization and through an Android Parcel. The
 * Parcel constructor reads fields in the same order that writeToParcel writes them, so the two
 * must change together. Equality and hashing use only the name, so two choices with the same name
 * but different triggers or types count as one in sets and maps.
 */
package cc.zalroria.prophet.types;

import android.os.Parcel;
import android.os.Parcelable;

import cc.zalroria.types.Trigger;

import java.io.Serializable;

public class AnswerChoice implements Serializable, Parcelable {
  /**
   * Changing this value makes previously serialized instances fail to deserialize with
   * InvalidClassException.
   */
  private static final long serialVersionUID = 2L;

  public enum ChoiceType {
    USERS_CHOICE, AUTO_CHOICE, MIC_CHOICE, FREE_TEXT_CHOICE, SYSTEM_CHOICE
  }

  /**
   * Android looks up this static field by name to rebuild instances from a Parcel, as the
   * Parcelable contract requires.
   */
  public static final Parcelable.Creator<AnswerChoice> CREATOR = new Parcelable.Creator<AnswerChoice>() {
    public AnswerChoice createFromParcel(Parcel in) {
      return new AnswerChoice(in);
    }

    public AnswerChoice[] newArray(int size) {
      return new AnswerChoice[size];
    }
  };

  public AnswerChoice(Parcel in) {
    name = in.readString();
    optional = in.readString();
    conceptId = in.readString();
    // Trigger's class loader is passed so the Parcel can locate the Trigger class when rebuilding
    // it.
    trigger = in.readParcelable(Trigger.class.getClassLoader());
    String choiceTypeStr = in.readString();
    // valueOf needs the exact constant name, which writeToParcel writes through the enum's default
    // toString. An unknown or null string throws here.
    type = ChoiceType.valueOf(choiceTypeStr);
    imageUrl = in.readString();
  }

  public AnswerChoice() {
  }

  /**
   * Although it is declared after some constructors, this initializer runs before every
   * constructor body. Constructors that take a type therefore override USERS_CHOICE, and the
   * others keep it.
   */
  private ChoiceType type = ChoiceType.USERS_CHOICE;

  public AnswerChoice(String _name) {
    name = _name;
  }

  public AnswerChoice(String name, String optional, String id) {
    this.name = name;
    this.optional = optional;
    this.conceptId = id;
  }

  public AnswerChoice(String name, String optional, String id, String _imageUrl) {
    this(name, optional, id);
    this.imageUrl = _imageUrl;
  }

  /**
   * Sets every field except imageUrl, which stays null.
   */
  public AnswerChoice(String choiceName, String optional, String conceptId, Trigger _trigger, ChoiceType type) {
    this.name = choiceName;
    this.optional = optional;
    this.trigger = _trigger;
    this.conceptId = conceptId;
    this.type = type;
  }

  public AnswerChoice(String name, String optional, String id, Trigger _trigger) {
    this(name, optional, id);
    this.trigger = _trigger;
  }

  public AnswerChoice(String name, String optional, String id, ChoiceType _type) {
    this(name, optional, id);
    this.type = _type;
  }

  private String name;
  private String optional;
  private String conceptId;
  private String imageUrl;
  private Trigger trigger;

  public String getOptional() {
    return optional;
  }

  public void setTrigger(Trigger _trigger) {
    this.trigger = _trigger;
  }

  public Trigger getTrigger() {
    return trigger;
  }

  @Override
  public boolean equals(Object obj) {
    // Compares only name, and two null names count as equal. getClass() is used instead of
    // instanceof, so an instance of a subclass never equals a plain AnswerChoice.
    boolean result = true;
    if (this == obj) {
      result = true;
    } else if (obj == null) {
      result = false;
    } else if (getClass() != obj.getClass()) {
      result = false;
    } else {
      AnswerChoice other = (AnswerChoice) obj;
      if (name == null) {
        if (other.name != null) {
          result = false;
        }
      } else if (!name.equals(other.name)) {
        result = false;
      }
    }
    return result;
  }

  /** From the name alone, as equals. */
  @Override
  public int hashCode() {
    return name == null ? 0 : name.hashCode();
  }

  public AnswerChoice(String _name, ChoiceType _type) {
    this(_name);
    type = _type;
  }

  public AnswerChoice(String _name, Trigger _trigger) {
    this(_name);
    this.trigger = _trigger;
  }

  public AnswerChoice(String _name, ChoiceType _type, Trigger _trigger) {
    this(_name, _type);
    this.trigger = _trigger;
  }

  public String getName() {
    return name;
  }

  public void setName(String _name) {
    this.name = _name;
  }

  @Override
  public String toString() {
    // Returns the bare name, which is null for a choice built with the no-argument constructor.
    return name;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(name);
    dest.writeString(optional);
    dest.writeString(conceptId);
    dest.writeParcelable(trigger, flags);
    if (type != null) {
      dest.writeString(type.toString());
    }
    dest.writeString(imageUrl);
  }

  public void setOptional(String _optional) {
    this.optional = _optional;
  }

  public void setConceptId(String _conceptId) {
    this.conceptId = _conceptId;
  }

  public String getConceptId() {
    return conceptId;
  }

  public void setImageUrl(String _imageUrl) {
    this.imageUrl = _imageUrl;
  }

  public String getImageUrl() {
    return imageUrl;
  }

  public boolean isAutoChoice() {
    // These type checks dereference type, so they need a non-null type and throw
    // NullPointerException after setType(null).
    return type.equals(ChoiceType.AUTO_CHOICE);
  }

  public boolean isMicChoice() {
    return type.equals(ChoiceType.MIC_CHOICE);
  }

  public boolean isFreeTextChoice() {
    return type.equals(ChoiceType.FREE_TEXT_CHOICE);
  }

  public boolean isSystemChoice(){
     return type.equals(ChoiceType.SYSTEM_CHOICE);
  }
  
  public void setType(ChoiceType _t) {
    type = _t;
  }

  public ChoiceType getType() {
    return type;
  }

  /**
   * Returns null when no trigger is set, instead of dereferencing it.
   */
  public String getTriggerKey() {
    return trigger != null ? trigger.getKey() : null;
  }

  public String getTriggerValue() {
    return trigger != null ? trigger.getValue() : null;
  }
  
  /**
   * Builds through the name-and-trigger constructor, then replaces the default USERS_CHOICE with
   * SYSTEM_CHOICE.
   */
  public static AnswerChoice makeSystemChoice(String _name, Trigger _trigger){
     AnswerChoice ac = new AnswerChoice(_name, _trigger);
     ac.setType(ChoiceType.SYSTEM_CHOICE);
     return ac;
  }
  
  
}
