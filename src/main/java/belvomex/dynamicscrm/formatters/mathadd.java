package belvomex.dynamicscrm.formatters;

//@Purpose: Alias for "add"
public class mathadd extends add {
}
