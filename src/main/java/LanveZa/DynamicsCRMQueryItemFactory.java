/*
 * Supplies a new DynamicsCRMQueryItem each time getValue is called.
 */
package LanveZa;

import belvomex.dynamicscrmadoops.DynamicsCRMQueryItem;

class DynamicsCRMQueryItemFactory extends ValueSource {

  @Override
  public QueryItemBase getValue() {
    return new DynamicsCRMQueryItem();
  }
}
