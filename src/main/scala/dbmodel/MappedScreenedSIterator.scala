/*
 * Like MappedSIterator, but the matches found for aget(a) are kept only where screen(b, a) holds.
 */
package dbmodel

import DBModel.CloseableIterator.CBI
import DBModel.Synchrony.SIterator

final class MappedScreenedSIterator(aget: Function1[Any, Any],
                                    bget: Function1[Any, Any],
                                    cbi: CBI[Any],
                                    bf: Function2[Any, Any, Boolean],
                                    cs: Function2[Any, Any, Boolean],
                                    screen: Function2[Any, Any, Boolean]) extends SIterator[Any, Any, Any, Any](bget, cbi, bf, cs):
  override
  val   syncedWith: Function1[Any, List[Any]] =
    // The null check runs once, when the object is built, so a null screen gives plain mapped
    // lookups with no per-call filter.
    if screen ne null then
       (a: Any) =>
         _syncedWith(aget(a)) filter {(b: Any) =>
                                        screen(b, a)}
    else
       (a: Any) =>
         _syncedWith(aget(a))
