package belvomex.dynamicscrm.formatters;

/**
  * Alias for getfullpath.
  */
public class fullpath extends getfullpath {  // alias
}
