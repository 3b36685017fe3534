/*
 * A CBI with no elements: hasNext is false, and next or head throws NoSuchElementException.
 */
package dbmodel

import java.util.NoSuchElementException

import DBModel.CloseableIterator.CBI

final class EmptyCBI() extends CBI:
  def   hasNext: Boolean =
    false
  def   next(): Nothing =
    throw new NoSuchElementException("CBI.emptyCBI")
  def   head: Nothing =
    throw new NoSuchElementException("CBI.emptyCBI")
