package dbmodel

import DBModel.OrderedCollection.{Key, OSeq, OColl}

import scala.collection.IterableOnce

final class OrderedSeqColl(es: IterableOnce[Any], ky: Key[Any, Any]) extends
  DBModel.RESOURCE,
  OColl[Any, Any],
  OSeq[Any, Any]:

  val   elems: IterableOnce[Any] =
    es
  val   key: Key[Any, Any] =
    ky
  // Placed after elems and key so both are assigned when init runs.
  init()
