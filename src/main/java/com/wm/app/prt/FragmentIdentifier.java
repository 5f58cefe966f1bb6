/*
 * Pairs a model identifier with a fragment id to name one fragment of a model, with value equality
 * over both fields so that equal pairs match in comparisons and hash lookups.
 */
package com.wm.app.prt;

import com.wm.app.prt.model.ModelIdentifier;

public class FragmentIdentifier {
	private ModelIdentifier modelIdentifier = null;
	private String fragmentId = null;

	public FragmentIdentifier(ModelIdentifier modelIdentifier, String fragmentId) {
		this.modelIdentifier = modelIdentifier;
		this.fragmentId = fragmentId;
	}

	public String getFragmentId() {
		return fragmentId;
	}

	/**
	 * equals and hashCode read both fields, so a setter call changes the identity of an object
	 * already held as a hash key.
	 */
	public void setFragmentId(String fragmentId) {
		this.fragmentId = fragmentId;
	}

	public ModelIdentifier getModelIdentifier() {
		return modelIdentifier;
	}

	public void setModelIdentifier(ModelIdentifier modelIdentifier) {
		this.modelIdentifier = modelIdentifier;
	}

	/**
	 * Two identifiers are equal only when their model identifiers are equal by
	 * ModelIdentifier.equals and their fragment ids are equal strings; any object not of this
	 * type, null included, is unequal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (!(obj instanceof FragmentIdentifier)) {
			return false;
		}
		FragmentIdentifier fragmentIdentifier = (FragmentIdentifier) obj;

		if (!this.modelIdentifier.equals(fragmentIdentifier.getModelIdentifier())) {
			return false;
		}

		if (!this.fragmentId.equals(fragmentIdentifier.getFragmentId())) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		// The hash uses the model id and version, which ModelIdentifier.equals compares. Plain
		// concatenation lets different splits such as "a"+"1b" and "a1"+"b" collide, which
		// affects only hash spread.
		return (this.modelIdentifier.getModelId() + this.modelIdentifier.getModelVersion() + this.fragmentId).hashCode();
	}

	@Override
	public String toString() {
		return this.modelIdentifier.toString() + " fragmentId: " + this.fragmentId;
	}
}
