/*
 * List of order type specs with lookup by order type. findByName converts a code through
 * OrderTypeToken.fromCode and hands the token to findByToken, which scans the list in order.
 */
package orders;

import java.util.ArrayList;
import java.util.Iterator;

public class TypedOrderList extends ArrayList<OrderTypeSpec> {
  public OrderTypeSpec findByName(String paramString) {
    return findByToken(OrderTypeToken.fromCode(paramString));
  }

  public OrderTypeSpec findByToken(OrderTypeToken paramOrderTypeToken) {
    Iterator iterator = iterator();
    while (iterator.hasNext()) {
      OrderTypeSpec orderTypeSpec = (OrderTypeSpec)iterator.next();
      // Tokens are compared by identity; the first match wins, and null means no spec matched.
      if (orderTypeSpec.getOrderType() == paramOrderTypeToken)
        return orderTypeSpec; 
    } 
    return null;
  }
}
