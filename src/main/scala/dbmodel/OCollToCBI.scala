/*
 * Conversion from an OColl to a CBI, delegating entirely to ocoll2cbi.
 */
package dbmodel

import DBModel.CloseableIterator.CBI
import DBModel.OrderedCollection.{OColl, ocoll2cbi}

final class OCollToCBI extends Conversion[OColl[Any, Any], CBI[Any]]:
  def   apply(x: OColl[Any, Any]): CBI[Any] =
    ocoll2cbi(x)
