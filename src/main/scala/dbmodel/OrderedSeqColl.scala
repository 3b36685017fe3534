package dbmodel

import DBModel.OrderedCollection.{Key, OSeq, OColl}

import scala.collection.IterableOnce

final class OrderedSeqColl(es: IterableOnce[Any], ky: Key) extends
  DBModel.RESOURCE with
  OColl with
  OSeq:

  val   elems: IterableOnce[Any] =
    es
  val   key: Key =
    ky
  // Placed after elems and key so both are assigned when init runs.
  init()
