/*
 * A CBI driven by two thunks that reads one element ahead.
 */
package dbmodel

import DBModel.CloseableIterator.CBI

final class ThunkCBI(hasnx: Function0[Boolean], nx: Function0[Any]) extends CBI[Any]:
  var   isDefined: Boolean =
    true
  var   hd: Any =
    nx()      // this may throw an exception
  def   head: Any =
    hd
  def   hasNext: Boolean =
    isDefined
  def   next(): Any =
    val   h = hd
    // Reads the next element ahead; closes once hasnx reports none left.
    isDefined = hasnx()
    if isDefined  then hd = nx()
     else close()
    h
