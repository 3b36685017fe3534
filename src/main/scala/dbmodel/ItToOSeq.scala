/*
 * Conversion turning any IterableOnce into an OSeq[Any, Unit] by delegating to it2oseq.
 */
package dbmodel

import DBModel.OrderedCollection.{OSeq, it2oseq}

import scala.collection.IterableOnce

final class ItToOSeq extends Conversion[IterableOnce[Any], OSeq[Any, Unit]]:
  def   apply(x: IterableOnce[Any]): OSeq[Any, Unit] =
    it2oseq(x)
