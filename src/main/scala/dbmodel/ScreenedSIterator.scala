/*
 * Wraps another SIterator and takes its matches, keeping only those b where screen(b, a) is true
 * when screen is non-null.
 */
package dbmodel

import DBModel.Synchrony.SIterator

/**
 * The base arguments can be null because _syncedWith is overridden to delegate.
 */
final class ScreenedSIterator(screen: Function2[Any, Any, Boolean], screened: SIterator[Any, Any, Any, Any]) extends SIterator[Any, Any, Any, Any](null, null, null, null):
  override
  val   syncedWith: Function1[Any, List[Any]] =
    if screen ne null then
       (a: Any) =>
         _syncedWith(a) filter {(b: Any) =>
                                  screen(b, a)}
    else
       (a: Any) =>
         _syncedWith(a)
  // Matches come from the iterator being screened.
  override
  def   _syncedWith(a: Any): List[Any] =
    screened.syncedWith(a)
