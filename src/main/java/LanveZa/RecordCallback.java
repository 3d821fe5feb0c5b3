package LanveZa;

import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;

/**
 * Receives each record an item handler emits, instead of pushing it.
 */
public interface RecordCallback {
  void onRecord(RSBContext context) throws RSBException;
}
