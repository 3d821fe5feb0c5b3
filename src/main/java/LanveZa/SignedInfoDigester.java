package LanveZa;

class SignedInfoDigester extends XmlDigestCalculator {
	private SignedInfo signedInfo;
	private StringList digestValues = new StringList();

	public SignedInfoDigester() {
		super(null, new Object());
	}

	// **************************************************************
	// Callbacks for managing digest values
	// **************************************************************

	/**
	 * Verifies that all reference digests match those stored in the digest
	 * values object, throwing an exception if a discrepancy is found.
	 */
	public void verifyDigests(SignedInfo si) {
		// onStartElement and onFinish read this field, so it must be set before any path is
		// processed.
		signedInfo = si;

		digestValues.clear();

		// Compute the digest values for all referenced objects
		for (int i = 0; i < signedInfo.references.size(); i++) {
			// The expected digest is saved by index and then blanked, so whatever appears after
			// processing was freshly computed. The check loop below relies on the same order.
			Reference currentRef = (Reference) signedInfo.references.get(i);
			digestValues.add(currentRef.getDigestValue());

			currentRef.setDigestValue("");
			currentRef.processPath(currentPath(), true);
		}

		// Wrap up
		complete();

		// Match up the digest values to ensure that all of them have been
		// returned...if they're not, then we have an error
		StringEditor digest = new StringEditor();

		for (int i = 0; i < signedInfo.references.size(); i++) {
			Reference r = (Reference) signedInfo.references.get(i);

			digest.setText(digestValues.get(i));

			// If the computed digest is still empty, the referenced element was never reached.
			// Otherwise the content differs.
			if (!digest.equalsText(r.getDigestValue())) {
				StringEditor error = new StringEditor();

				// See if it's because the item wasn't found...if we got nothing
				// when computing it was because we couldn't find the referenced
				// item
				if (lengthOf(r.getDigestValue()) == 0) {
					error.setText("Cannot find XMLElement \"{1}\" with URI \"{0}\".");

					error.replace("{0}", r.getUri());
					error.replace("{1}", r.getElementName());
				} else {
					error.setText("Failed to match digest value for the reference with URI \"{0}\": Expected \"{1}\" but was \"{2}\".");
					error.replace("{0}", r.getUri());
					error.replace("{1}", digest.getText());
					error.replace("{2}", r.getDigestValue());
				}

				// Both lines are logged before the throw, so the index of the failing reference is
				// recorded.
				log(formatNumber("Error matching digest {0} value:", i));
				log(error.getText());

				throw new XmlSignatureError(603, error.getText());
			}
		}
	}

	/**
	 * Calculates all reference digests for all referenced objects, and stores
	 * the results in the digest value object.
	 */
	public void calculateDigests(SignedInfo si) {
		signedInfo = si;

		// Compute the digest values for all referenced objects
		for (int i = 0; i < signedInfo.references.size(); i++) {
			Reference currentRef = (Reference) signedInfo.references.get(i);
			currentRef.setDigestValue("");
			currentRef.processPath(currentPath(), false);
		}

		// Wrap up
		complete();

		StringEditor digest = new StringEditor();

		// Ensure that digests were successfully calculated
		for (int i = 0; i < signedInfo.references.size(); i++) {
			Reference r = (Reference) signedInfo.references.get(i);

			// digest is still empty here, so this matches any reference that ended with no digest,
			// meaning its element was not found.
			if (digest.equalsText(r.getDigestValue())) {
				StringEditor error = new StringEditor();

				error.setText("Failed to calculate digest value: Cannot find XMLElement \"{1}\" with URI \"{0}\".");
				error.replace("{0}", r.getUri());
				error.replace("{1}", r.getElementName());

				throw new XmlSignatureError(603, error.getText());
			}
		}
	}

	// **************************************************************
	// Base calculator overrides
	// **************************************************************

	@Override
	protected void onStartElement(int level, String currentPath, String elementName, String id,
			String nsuri) {
		// Every element start is offered to every reference, so several references may match
		// within one document pass.
		for (int i = 0; i < signedInfo.references.size(); i++) {
			Reference r = (Reference) signedInfo.references.get(i);

			r.processPath(currentPath, false);
		}
	}

	@Override
	protected void onFinish() {
		for (int i = 0; i < signedInfo.references.size(); i++) {
			Reference r = (Reference) signedInfo.references.get(i);

			// Each reference gets a final call with an empty path before the base finish runs.
			r.processPath("", true);
		}

		super.onFinish();
	}
}
