package LanveZa;

/** How empty and null values are reported (EmptyValueMode / NullValueMode connection properties). */
enum ValueMode {
	EMPTY_DEFAULT, EMPTY_AS_NULL, NULL_DEFAULT, NULL_AS_EMPTY;

	static ValueMode parseEmptyMode(String value) {
		return "emptyasnull".equalsIgnoreCase(value) ? EMPTY_AS_NULL : EMPTY_DEFAULT;
	}

	static ValueMode parseNullMode(String value) {
		return "nullasempty".equalsIgnoreCase(value) ? NULL_AS_EMPTY : NULL_DEFAULT;
	}
}
