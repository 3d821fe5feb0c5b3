package LanveZa;

/**
 * Flags of the CacheOptions connection property (and StoresUppercaseIdentifiers, StoresLowercaseIdentifiers,
 * EnforcePrimaryKeys). The getters carry the names the cache code reads them by: autoIndex = WithTruncate,
 * autoTransaction = DropExisting, autoCleanTable = AutoCommit, autoCleanData = AlterSchema, logErrors = ContinueOnError.
 */
public class CacheOptions {
	private boolean autoCommit, alterSchema, withTruncate, dropExisting, enforcePrimaryKeys, replaceInvalidDates,
			continueOnError;
	private Boolean storesUppercase, storesLowercase;

	public void setAutoCommit(boolean value) { autoCommit = value; }
	public void setAlterSchema(boolean value) { alterSchema = value; }
	public void setWithTruncate(boolean value) { withTruncate = value; }
	public void setDropExisting(boolean value) { dropExisting = value; }
	public void setEnforcePrimaryKeys(boolean value) { enforcePrimaryKeys = value; }
	public void setReplaceInvalidDatesWithNull(boolean value) { replaceInvalidDates = value; }
	public void setContinueOnError(boolean value) { continueOnError = value; }
	public void setStoresUppercase(boolean value) { storesUppercase = value; }
	public void setStoresLowercase(boolean value) { storesLowercase = value; }

	public boolean isAutoCleanTable() { return autoCommit; }
	public boolean isAutoCleanData() { return alterSchema; }
	public boolean isAutoIndex() { return withTruncate; }
	public boolean isAutoTransaction() { return dropExisting; }
	public boolean isPrimaryKeyEnabled() { return enforcePrimaryKeys; }
	public boolean getFilter() { return replaceInvalidDates; }
	public boolean isLogErrors() { return continueOnError; }

	/** Whether flag 1 (stores upper-case identifiers) or 2 (stores lower-case identifiers) was given. */
	public boolean isSet(int flag) {
		return (flag == 1 ? storesUppercase : storesLowercase) != null;
	}

	public boolean isStoresUppercase() { return storesUppercase != null && storesUppercase; }
	public boolean isStoresLowercase() { return storesLowercase != null && storesLowercase; }
}
