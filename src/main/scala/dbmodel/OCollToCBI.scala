package dbmodel

import DBModel.CloseableIterator.CBI
import DBModel.OrderedCollection.{OColl, ocoll2cbi}

/**
 * Lets an OColl stand where a CBI is expected, via ocoll2cbi.
 */
final class OCollToCBI extends Conversion[OColl, CBI]:
  def   apply(x: OColl): CBI =
    ocoll2cbi(x)
