/*
 * Bundles a Discourse with optional metadata, a notification Sentence and an error Sentence, all
 * held in plain mutable fields. Each constructor sets a subset of them, and any field not passed
 * stays null; the error sentence can only be set through its setter. Unlike the other types here,
 * it implements neither Serializable nor Parcelable.
 */
package cc.zalroria.prophet.types;

import cc.zalroria.types.Discourse;
import cc.zalroria.types.Sentence;

/**
 * ProphetResponse holds a discourse for transport together with meta data.
 */
public class ProphetResponse {

	private Discourse discourse;
	private ResponseMetaData meta;
	private Sentence notification;
	private Sentence error;
	
	public ProphetResponse(Discourse _discourse) {
		setDiscourse(_discourse);
	}
	
	public ProphetResponse(Discourse _discourse, ResponseMetaData _metadata,
			Sentence _notification) {
		setDiscourse(_discourse);
		setMetaData(_metadata);
		setNotification(_notification);
	}
	
	public ProphetResponse(Discourse _discourse, Sentence _notification) {
		setDiscourse(_discourse);
		setNotification(_notification);
	}

	public void setNotification(Sentence _notification) {
		notification = _notification;
	}
	
	public Sentence getNotification() {
		return notification;
	}
	
	public Discourse getDiscourse() {
		return discourse;
	}

	public void setDiscourse(Discourse _d) {
		discourse = _d;
	}

	public ResponseMetaData getMetaData() {
		return meta;
	}

	public void setMetaData(ResponseMetaData meta) {
		this.meta = meta;
	}

	public Sentence getErrorSentence() {
		return error;
	}

	public void setErrorSentence(Sentence error) {
		this.error = error;
	}
}
