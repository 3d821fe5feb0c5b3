package belvomex.dynamicscrm.formatters;

//@Purpose: Alias for "subtract".
public class mathsub extends subtract {
}
