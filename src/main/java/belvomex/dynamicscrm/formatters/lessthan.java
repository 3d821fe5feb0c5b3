package belvomex.dynamicscrm.formatters;

//@Purpose: Alias for "isless"
public class lessthan extends isless {
}
