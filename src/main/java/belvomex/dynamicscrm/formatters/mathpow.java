package belvomex.dynamicscrm.formatters;

//@Purpose: Alias for "pow"
public class mathpow extends pow {
}
