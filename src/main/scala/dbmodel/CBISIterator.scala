/*
 * An SIterator over a CBI whose syncedWith passes each key straight to _syncedWith, with no
 * mapping or filtering.
 */
package dbmodel

import DBModel.CloseableIterator.CBI
import DBModel.Synchrony.SIterator

final class CBISIterator(bget: Function1[Any, Any],
                         cbi: CBI[Any],
                         bf: Function2[Any, Any, Boolean],
                         cs: Function2[Any, Any, Boolean]) extends SIterator[Any, Any, Any, Any](bget, cbi, bf, cs):
  override
  val   syncedWith: Function1[Any, List[Any]] =
    (ka: Any) => _syncedWith(ka)
