package LanveZa;

import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;

/////////////////////////////////////////////////////////////////
/**
Describes an object that is to be consulted for the final setup of a
RSBContext.
*/
public interface ContextInitializer
{
/**
Called with the context to be set up.
@param context the current context.
*/
public abstract void initialize(RSBContext context)
  throws RSBException;

}
