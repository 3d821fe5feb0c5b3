package belvomex.dynamicscrm.formatters;

/**
 * <p>The DIRECTORY function</p>
 **/
public class directory extends getdirname {}
