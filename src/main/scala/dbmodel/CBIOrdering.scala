package dbmodel

import DBModel.CloseableIterator.CBI

// Orders iterators by the keys of their current heads.
final class CBIOrdering(cmp: Function2[Any, Any, Int], get: Function1[Any, Any]) extends Ordering[CBI[Any]]:
  /**
   * Reads both current heads; cmp sees only the keys get extracts.
   */
  def    compare(x: CBI[Any], y: CBI[Any]): Int =
    cmp(get(x.head), get(y.head))
