/*
 * An SIterator whose syncedWith maps each query item through aget before looking up matches with
 * _syncedWith.
 */
package dbmodel

import DBModel.CloseableIterator.CBI
import DBModel.Synchrony.SIterator

final class MappedSIterator(aget: Function1[Any, Any],
                            bget: Function1[Any, Any],
                            cbi: CBI[Any],
                            bf: Function2[Any, Any, Boolean],
                            cs: Function2[Any, Any, Boolean]) extends SIterator[Any, Any, Any, Any](bget, cbi, bf, cs):
  /**
   * The other constructor arguments pass unchanged to SIterator.
   */
  override
  val   syncedWith: Function1[Any, List[Any]] =
    (a: Any) => _syncedWith(aget(a))
