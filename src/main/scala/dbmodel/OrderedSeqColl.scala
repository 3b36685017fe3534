package dbmodel

import DBModel.OrderedCollection.{Key, OSeq, OColl}

import scala.collection.IterableOnce

final class OrderedSeqColl(val elems: IterableOnce[Any], val key: Key[Any, Any]) extends
  DBModel.RESOURCE,
  OColl[Any, Any],
  OSeq[Any, Any]:

  // Runs in the body, after elems and key are assigned.
  init()
