package belvomex.dynamicscrm.formatters;

/**
  * Alias for equals.
  */
public class ifequal extends equals {   // alias
}
