package com.wm.app.prt.model;

/**
 * Class used to identify process model objects by model id and version. Can
 * be used as an alternative to a model unique ID or name when creating a map
 * or searching a list or an array of models.
 */
public final class ModelIdentifier {
	/**
	 * ModelIdentifier objects are made up of a modelId and version number. This
	 * is the model id.
	 */
	private String modelId = null;

	/**
	 * ModelIdentifier objects are made up of a modelId and version number. This
	 * is the version of the model.
	 */
	private String modelVersion = null;

	/* cache of this objects hash code */
	private int hashCodeValue;

	/* cache this objects string representation */
	private String modelIdentifierString;

	/**
	 * Class Constructor.
	 * 
	 * @param modelId
	 *            The unique ID of a process model
	 * @param modelVersion
	 *            The current version of the model
	 */
	public ModelIdentifier(String modelId, String modelVersion) {
		// Values are trimmed so that ids differing only in surrounding whitespace compare equal.
		this.modelId = modelId != null ? modelId.trim() : null;
		this.modelVersion = modelVersion != null ? modelVersion.trim() : null;
		// The hash and the string are cached, so every setter must recompute both.
		computeHashCode();
		computeString();
	}

	/**
	 * Returns the unique ID of the process model.
	 * 
	 * @return String The ID of the Model
	 */
	public String getModelId() {
		return modelId;
	}

	/**
	 * Sets the unique ID of the process model.
	 * 
	 * @param modelId
	 *            The unique ID of a process model
	 */
	public void setModelId(String modelId) {
		this.modelId = modelId != null ? modelId.trim() : null;
		computeHashCode();
		computeString();
	}

	/**
	 * Returns the version of the process model.
	 * 
	 * @return String The version of the Model
	 */
	public String getModelVersion() {
		return modelVersion;
	}

	/**
	 * Sets the version of the process model.
	 * 
	 * @param modelVersion
	 *            The process models version
	 */
	public void setModelVersion(String modelVersion) {
		this.modelVersion = modelVersion != null ? modelVersion.trim() : null;
		computeHashCode();
		computeString();
	}

	/**
	 * Does this object equals an other object, compared by model id and version.
	 * 
	 * @return boolean True if objects are the same otherwise false.
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof ModelIdentifier)) {
			return false;
		}
		ModelIdentifier modelIdentifier = (ModelIdentifier) obj;
		return java.util.Objects.equals(modelId, modelIdentifier.modelId)
				&& java.util.Objects.equals(modelVersion, modelIdentifier.modelVersion);
	}

	/**
	 * Returns the hash code value for this ModelIdentifier object.
	 * 
	 * @return int Returns the hash code for this ModelIdentifier object.
	 */
	public int hashCode() {
		return this.hashCodeValue;
	}

	/**
	 * @return String. Returns this as a String.
	 */
	public String toString() {
		return this.modelIdentifierString;
	}

	/**
	 * Is this model identifier null.
	 * 
	 * @return boolean True if the model id or version number is null or
	 *         empty.
	 */
	public boolean isNull() {
		// True when either part is null or empty; an id and a version made only of spaces become
		// empty after trimming.
		if ((modelId == null || modelId.equals(""))
				|| (modelVersion == null || modelVersion.equals("")))
			return true;
		return false;
	}

	/**
	 * Compute the string representation for these objects.
	 */
	private void computeString() {
		this.modelIdentifierString = "modelId: " + modelId + " modelVersion: "
				+ modelVersion;
	}

	/**
	 * Compute the hash code for these objects.
	 */
	private void computeHashCode() {
		// A null part is concatenated as "null", so (null, "1") hashes the same as ("null", "1").
		this.hashCodeValue = (modelId + modelVersion).hashCode();
	}
}
