package belvomex.dynamicscrm.formatters;

//@Purpose: Alias for "modulus"
public class mathmod extends modulus {
}
