package belvomex.dynamicscrm.formatters;

//@Purpose: Alias for "round". 
public class mathround extends round {
}
