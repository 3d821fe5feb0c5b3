/*
 * Holds one association's relationship name, its from and to roles, and further display,
 * multiplicity, length and reference details. The XmlDocument constructor fills only relationship,
 * fromRole and toRole, reading them after the superclass constructor has run. Every other field
 * keeps its empty-string or zero default until a setter is called. The "to" multiplicity is kept
 * both as text and as a separate int, while the "from" multiplicity is an int only.
 */
package LanveZa;

public class AssociationType extends MetadataItem
{
	private String relationship = "";
	private String fromRole = "";
	private String fromRoleName = "";
	private String toRoleName = "";
	private int fromMultiplicity = 0;
	private String fromDisplayName = "";
	private int maxLength = 0;
	private String toRole = "";
	private String toDisplayName = "";
	private String toMultiplicity = "";
	private int toMultiplicityValue = 0;
	private String referenceName = "";

	/**
	 * Leaves every field at its default: empty strings and zeros.
	 */
	public AssociationType()
	{
		;
	}
	
	public String getFromRole() {
		return fromRole;
	}

	public String getFromRoleName() {
		return fromRoleName;
	}

	public void setFromRoleName(String x) {
		fromRoleName = x;
	}

	public String getToRoleName() {
		return toRoleName;
	}

	public void setToRoleName(String x) {
		toRoleName = x;
	}

	public int getFromMultiplicity() {
		return fromMultiplicity;
	}

	public void setFromMultiplicity(int x) {
		fromMultiplicity = x;
	}

	public String getFromDisplayName() {
		return fromDisplayName;
	}

	public void setFromDisplayName(String x) {
		fromDisplayName = x;
	}

	public int getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(int x) {
		maxLength = x;
	}

	/**
	 * Unlike getRelationship, returns the stored relationship passed through resolveName.
	 */
	public String getRelationshipName() {
		return resolveName(relationship);
	}

	public String getToRole() {
		return toRole;
	}

	public String getToDisplayName() {
		return toDisplayName;
	}

	public void setToDisplayName(String x) {
		toDisplayName = x;
	}

	public String getToMultiplicity() {
		return toMultiplicity;
	}

	public void setToMultiplicity(String x) {
		toMultiplicity = x;
	}

	public int getToMultiplicityValue() {
		return toMultiplicityValue;
	}

	public void setToMultiplicityValue(int x) {
		toMultiplicityValue = x;
	}

	public String getReferenceName() {
		return referenceName;
	}

	public void setReferenceName(String x) {
		referenceName = x;
	}

	public AssociationType(String type, XmlDocument doc)
	{
		super(type,doc);
		this.relationship = doc.resolveAttribute("Relationship");
		this.fromRole = doc.resolveAttribute("FromRole");
		this.toRole = doc.resolveAttribute("ToRole");
	}

	public String getRelationship()
	{
		return relationship;
	}

	/**
	 * Every field here is a String or an int, so a field-by-field copy shares only immutable
	 * values.
	 */
	@Override public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
}
