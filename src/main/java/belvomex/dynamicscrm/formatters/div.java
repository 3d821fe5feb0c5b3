package belvomex.dynamicscrm.formatters;

/**
 * <p>The DIV function implemented as alias for DIVIDE function</p>
 **/
public class div extends divide {}
