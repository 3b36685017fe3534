/*
 * Builds multi-way synchronized joins. join(as, bs) starts a chain in which each on or using turns
 * the newest collection into a synchronized iterator keyed to as, each join adds one more
 * collection, and where filters the newest iterator, up to four joined collections. The given
 * conversions turn a finished chain into an ordered sequence that pairs each item of as with the
 * lists its iterators yield for it. SQLPredicates supplies the predicates for on: antimonotonic
 * ones drive the scan and must share the ordering of as, while general ones are applied afterwards
 * as a filter.
 */
package dbmodel

/**
* SQL-like queries for synchronized iterators
* 
* - implementation of synchronized join
* - conversions from synchronized iterator to a collection (toSeq)
* 
*/

object DBSQL {

  import DBModel._
  import DBModel.OrderedCollection._
  import DBModel.Synchrony._
  import SQLPredicates._

  object Join {

    /**
     * Thrown by on when its predicates cannot form a scan predicate.
     */
    case class SynchronyJoinException(msg: String) extends Throwable

    /**
     * Holds the anchor collection as and the collection bs, which is not yet synchronized; on or
     * using must be called before the chain can continue.
     */
    case class OColl2[A, B, K](as: OColl[A, K], bs: OColl[B, K]) {
      /**
       * At least one antimonotonic predicate is required. For example, on(eq, gt) scans bs by eq
       * and filters the matches by gt.
       */
      def on(f: Pred[K, K]*): OCSeq2[A, B, K] = {
        val bi1 = splitAntimonotonic(as, bs, f)
        OCSeq2(as, bi1)
      }
      /**
       * Passes f straight to siterator as the scan predicate, skipping the split and the ordering
       * checks that on performs.
       */
      def using(f: (K, K) => Boolean): OCSeq2[A, B, K] = OCSeq2(as, bs.siterator(as.key, f))
    }
    
    /**
     * bi1 walks bs in step with the keys of as; its first two type parameters are left open.
     */
    case class OCSeq2[A, B1, K](as: OColl[A, K], bi1: SIterator[?, ?, A, B1]) {
      def join[B2](bs2: OColl[B2, K]): OColl3[A, B1, B2, K] = OColl3(as, bi1, bs2)
      /**
       * f gets the joined element first and the anchor element second. The filter goes only on
       * bi1, so a where written after a later join affects only that later iterator.
       */
      def where(f: (B1, A) => Boolean): OCSeq2[A, B1, K] = OCSeq2(as, bi1.addFilter(f))
    }

    /**
     * Same as OColl2, but it carries the iterator already built for the first joined collection.
     */
    case class OColl3[A, B1, B2, K](as: OColl[A, K], bi1: SIterator[?, ?, A, B1], bs2: OColl[B2, K]) {
      def on(f: Pred[K, K]*): OCSeq3[A, B1, B2, K] = {
        val bi2 = splitAntimonotonic(as, bs2, f)
        OCSeq3(as, bi1, bi2)
      }
      def using(f: (K, K) => Boolean): OCSeq3[A, B1, B2, K] = OCSeq3(as, bi1, bs2.siterator(as.key, f))
    }

    /**
     * Three-way chain: bi1 and bi2 are both keyed to as.
     */
    case class OCSeq3[A, B1, B2, K](as: OColl[A, K], bi1: SIterator[?, ?, A, B1], bi2: SIterator[?, ?, A, B2]) {
      def join[B3](bs3: OColl[B3, K]): OColl4[A, B1, B2, B3, K] = OColl4(as, bi1, bi2, bs3)
      def where(f: (B2, A) => Boolean): OCSeq3[A, B1, B2, K] = OCSeq3(as, bi1, bi2.addFilter(f))
    }

    /**
     * Carries the first two iterators while the third collection awaits on or using.
     */
    case class OColl4[A, B1, B2, B3, K](as: OColl[A, K], bi1: SIterator[?, ?, A, B1], bi2: SIterator[?, ?, A, B2], bs3: OColl[B3, K]) {
      def on(f: Pred[K, K]*): OCSeq4[A, B1, B2, B3, K] = {
        val bi3 = splitAntimonotonic(as, bs3, f)
        OCSeq4(as, bi1, bi2, bi3)
      }
      def using(f: (K, K) => Boolean): OCSeq4[A, B1, B2, B3, K] = OCSeq4(as, bi1, bi2, bs3.siterator(as.key, f))
    }

    /**
     * Four-way chain. where filters bi3, the newest iterator.
     */
    case class OCSeq4[A, B1, B2, B3, K](as: OColl[A, K], bi1: SIterator[?, ?, A, B1], bi2: SIterator[?, ?, A, B2], bi3: SIterator[?, ?, A, B3]) {
      def join[B4](bs4: OColl[B4, K]): OColl5[A, B1, B2, B3, B4, K] = OColl5(as, bi1, bi2, bi3, bs4)
      def where(f: (B3, A) => Boolean): OCSeq4[A, B1, B2, B3, K] = OCSeq4(as, bi1, bi2, bi3.addFilter(f))
    }

    /**
     * Carries three iterators while the fourth collection awaits on or using.
     */
    case class OColl5[A, B1, B2, B3, B4, K](as: OColl[A, K], bi1: SIterator[?, ?, A, B1], bi2: SIterator[?, ?, A, B2], bi3: SIterator[?, ?, A, B3], bs4: OColl[B4, K]) {
      def on(f: Pred[K, K]*): OCSeq5[A, B1, B2, B3, B4, K] = {
        val bi4 = splitAntimonotonic(as, bs4, f)
        OCSeq5(as, bi1, bi2, bi3, bi4)
      }
      def using(f: (K, K) => Boolean): OCSeq5[A, B1, B2, B3, B4, K] = OCSeq5(as, bi1, bi2, bi3, bs4.siterator(as.key, f))
    }

    /**
     * Last stage of the chain: it offers no further join, so at most four collections can be
     * joined to as.
     */
    case class OCSeq5[A, B1, B2, B3, B4, K](as: OColl[A, K], bi1: SIterator[?, ?, A, B1], bi2: SIterator[?, ?, A, B2], bi3: SIterator[?, ?, A, B3], bi4: SIterator[?, ?, A, B4]) {
      def where(f: (B4, A) => Boolean): OCSeq5[A, B1, B2, B3, B4, K] = OCSeq5(as, bi1, bi2, bi3, bi4.addFilter(f))
    }
    
    /**
     * Merges the antimonotonic predicates into one scan predicate. Each predicate's ordering must
     * equal o when compared with ==. An empty list passes the forall check and is then rejected by
     * the length check, so on with only general predicates throws.
     */
    private def checkAntimonotonic[K](o: Ordering[K], f: Seq[AntimonotonicPred[K]]): (K, K) => Boolean = {
      if (!f.forall(_.ord == o)) throw SynchronyJoinException("_.ord != o") else if (f.length == 0) throw SynchronyJoinException("f is empty") else if (f.head.ord != o) throw SynchronyJoinException("f.head.ord != o") else requires(f)
    }

    /**
     * Rewrites key predicates as element predicates, each called with getb(b) and geta(a). None
     * means there is nothing to filter, so the caller uses the two-argument siterator. Several
     * predicates are combined by requires into one conjunction.
     */
    private def liftGenPred[B, A, K](getb: B => K)(geta: A => K)(f: Seq[Pred[K, K]]): Option[(B, A) => Boolean] = {
      def lift(pred: (K, K) => Boolean): (B, A) => Boolean = (b: B, a: A) => pred(getb(b), geta(a))
      f.length match {
        case 0 => None
        case 1 => Some(lift(f.head.apply))
        case _ => Some(lift(requires(f)))
      }
    }

    /**
     * Splits the predicates by class. Prepending reverses their order, which changes only the
     * order in which the conjunction tests them. The antimonotonic group uses the ordering of as,
     * and the general group, lifted to elements, becomes an extra filter.
     */
    private def splitAntimonotonic[B, A, K](as: OColl[A, K], bs: OColl[B, K], pred: Seq[Pred[K, K]]) = {
      var anti: List[AntimonotonicPred[K]] = List()
      var genp: List[GenPred[K, K]] = List()
      // The match covers every case because Pred is sealed with exactly these two subclasses.
      for p <- pred do p match {
        case p: AntimonotonicPred[K] => anti = p +: anti
        case p: GenPred[K, K] => genp = p +: genp
      }
      val cs: (K, K) => Boolean = checkAntimonotonic(as.key.ord, anti)
      liftGenPred(bs.key.get)(as.key.get)(genp) match {
        case None => bs.siterator(as.key, cs)
        case Some(gp) => bs.siterator(as.key, cs, gp)
      }
    }

    /**
     * Entry point of the chain: join(as, bs).on(...) or join(as, bs).using(...).
     */
    def join[A, B, K](as: OColl[A, K], bs: OColl[B, K]): OColl2[A, B, K] = OColl2(as, bs)

    import scala.language.implicitConversions

    /**
     * Each nx takes the next item a of as and asks bi1 for the elements of bs synced with it. The
     * result's key applies the key of as to the first component, so the output follows the order
     * of as.
     */
    given si2toseq[A, B, K]: Conversion[OCSeq2[A, B, K], OSeq[(A, List[B]), K]] with {
      override def apply(si: OCSeq2[A, B, K]): OSeq[(A, List[B]), K] = new OSeq[(A, List[B]), K] with RESOURCE {
        val it = si.as.cbi
        val hasnx = () => it.hasNext
        val nx = () => {
          val a = it.next 
          val b = si.bi1.syncedWith(a)
          (a, b)
        }
        // The iterators are passed to use along with the elements, which ties them to elems.
        val elems = CloseableIterator.CBI[(A, List[B])](hasnx, nx).use(si.bi1, it)
        val get = si.as.key.get
        val ord = si.as.key.ord
        val key =  Key[(A, List[B]), K](x => get(x._1), ord)
      }
    }

    /**
     * As si2toseq, with one list for each of the two joined collections.
     */
    given si3toseq[A, B1, B2, K]: Conversion[OCSeq3[A, B1, B2, K], OSeq[(A, List[B1], List[B2]), K]] with {
      override def apply(si: OCSeq3[A, B1, B2, K]): OSeq[(A, List[B1], List[B2]), K] = new OSeq[(A, List[B1], List[B2]), K] with RESOURCE {
        val it = si.as.cbi
        val hasnx = () => it.hasNext
        val nx = () => {
          val a = it.next
          // syncedWith is called on every iterator with the same a before the next item is taken,
          // so all iterators move forward together, one anchor at a time.
          val b1 = si.bi1.syncedWith(a)
          val b2 = si.bi2.syncedWith(a)
          (a, b1, b2)
        }
        val elems = CloseableIterator.CBI[(A, List[B1], List[B2])](hasnx, nx).use(si.bi2, si.bi1, it)
        val get = si.as.key.get
        val ord = si.as.key.ord
        val key =  Key[(A, List[B1], List[B2]), K](x => get(x._1), ord)
      }
    }

    /**
     * As si3toseq, extended to three joined collections.
     */
    given si4toseq[A, B1, B2, B3, K]: Conversion[OCSeq4[A, B1, B2, B3, K], OSeq[(A, List[B1], List[B2], List[B3]), K]] with {
      override def apply(si: OCSeq4[A, B1, B2, B3, K]): OSeq[(A, List[B1], List[B2], List[B3]), K] = new OSeq[(A, List[B1], List[B2], List[B3]), K] with RESOURCE {
        val it = si.as.cbi
        val hasnx = () => it.hasNext
        val nx = () => {
          val a = it.next
          val b1 = si.bi1.syncedWith(a)
          val b2 = si.bi2.syncedWith(a)
          val b3 = si.bi3.syncedWith(a)
          (a, b1, b2, b3)
        }
        val elems = CloseableIterator.CBI[(A, List[B1], List[B2], List[B3])](hasnx, nx).use(si.bi3, si.bi2, si.bi1, it)
        val get = si.as.key.get
        val ord = si.as.key.ord
        val key =  Key[(A, List[B1], List[B2], List[B3]), K](x => get(x._1), ord)
      }
    }

    /**
     * As si4toseq, extended to four joined collections.
     */
    given si5toseq[A, B1, B2, B3, B4, K]: Conversion[OCSeq5[A, B1, B2, B3, B4, K], OSeq[(A, List[B1], List[B2], List[B3], List[B4]), K]] with {
      override def apply(si: OCSeq5[A, B1, B2, B3, B4, K]): OSeq[(A, List[B1], List[B2], List[B3], List[B4]), K] = new OSeq[(A, List[B1], List[B2], List[B3], List[B4]), K] with RESOURCE {
        val it = si.as.cbi
        val hasnx = () => it.hasNext
        val nx = () => {
          val a = it.next
          val b1 = si.bi1.syncedWith(a)
          val b2 = si.bi2.syncedWith(a)
          val b3 = si.bi3.syncedWith(a)
          val b4 = si.bi4.syncedWith(a)
          (a, b1, b2, b3, b4)
        }
        val elems = CloseableIterator.CBI[(A, List[B1], List[B2], List[B3], List[B4])](hasnx, nx).use(si.bi4, si.bi3, si.bi2, si.bi1, it)
        val get = si.as.key.get
        val ord = si.as.key.ord
        val key =  Key[(A, List[B1], List[B2], List[B3], List[B4]), K](x => get(x._1), ord)
      }
    }

  }

  object SQLPredicates {

    /**
     * A key test in which b is the joined side and a is the anchor side, matching the argument
     * order used by liftGenPred.
     */
    sealed trait Pred[B, A] {
      def apply(b: B, a: A): Boolean
    }

    /**
     * Captures the implicit Ordering when it is built; checkAntimonotonic compares it with the
     * ordering of the anchor key.
     */
    case class AntimonotonicPred[K: Ordering](pred: (K, K) => Boolean) extends Pred[K, K]{
      val ord: Ordering[K] = summon[Ordering[K]]
      override def apply(b: K, a: K): Boolean = pred(b, a)
    }

    /**
     * Predicate without an ordering, used only as a post-scan filter.
     */
    case class GenPred[B, A](pred: (B, A) => Boolean) extends Pred[B, A] {
      override def apply(b: B, a: A): Boolean = pred(b, a)
    }

    /**
     * Zero predicates give an always-true test and one is used as it is; more give a conjunction
     * that stops at the first false.
     */
    def requires[B, A](pred: Seq[Pred[B, A]]): (B, A) => Boolean = pred.length match {
      case 0 => (_, _) => true
      case 1 => pred.head.apply
      case _ => (b, a) => pred.forall(p => p(b, a))
    }
 
    import DBModel.Predicates._
    
    /**
     * eq, lt and lteq are antimonotonic and take their ordering from HasOrder; gt and gteq are
     * general, so they can only filter.
     */
    def eq[K: HasOrder]: AntimonotonicPred[K] = AntimonotonicPred[K](DBModel.Predicates.eq)(using summon[HasOrder[K]].ord)
    def lt[K: HasOrder]: AntimonotonicPred[K] = AntimonotonicPred[K](DBModel.Predicates.lt)(using summon[HasOrder[K]].ord)
    def lteq[K: HasOrder]: AntimonotonicPred[K] = AntimonotonicPred[K](DBModel.Predicates.lteq)(using summon[HasOrder[K]].ord)
    def gt[K: HasOrder]: GenPred[K, K] = GenPred[K, K](DBModel.Predicates.gt)
    def gteq[K: HasOrder]: GenPred[K, K] = GenPred[K, K](DBModel.Predicates.gteq)

    /**
     * dl and dleq may drive the scan; dg and dgeq are general filters.
     */
    def dl[K: HasDistance: HasOrder](n: Int): AntimonotonicPred[K] = AntimonotonicPred[K](DBModel.Predicates.dl[K](n))(using summon[HasOrder[K]].ord)
    def dleq[K: HasDistance: HasOrder](n: Int): AntimonotonicPred[K] = AntimonotonicPred[K](DBModel.Predicates.dleq[K](n))(using summon[HasOrder[K]].ord)
    def dg[K: HasDistance](n: Int): GenPred[K, K] = GenPred[K, K](DBModel.Predicates.dg[K](n))
    def dgeq[K: HasDistance](n: Int): GenPred[K, K] = GenPred[K, K](DBModel.Predicates.dgeq[K](n))

    /**
     * Antimonotonic, so it needs both HasSize and HasOrder.
     */
    def szpercent[K: HasSize: HasOrder](n: Double): AntimonotonicPred[K] = AntimonotonicPred[K](DBModel.Predicates.szpercent[K](n))(using summon[HasOrder[K]].ord)

    /**
     * overlap and near are antimonotonic; far, inside, enclose, touch and outside are general and
     * need no HasOrder.
     */
    def overlap[K: LINETOPO: HasOrder](n: Int): AntimonotonicPred[K] = AntimonotonicPred[K](DBModel.Predicates.overlap[K](n))(using summon[HasOrder[K]].ord)
    def near[K: LINETOPO: HasOrder](n: Int): AntimonotonicPred[K] = AntimonotonicPred[K](DBModel.Predicates.near[K](n))(using summon[HasOrder[K]].ord)
    def far[K: LINETOPO](n: Int): GenPred[K, K] = GenPred[K, K](DBModel.Predicates.far[K](n))
    def inside[K: LINETOPO]: GenPred[K, K] = GenPred[K, K](DBModel.Predicates.inside[K])
    def enclose[K: LINETOPO]: GenPred[K, K] = GenPred[K, K](DBModel.Predicates.enclose[K])
    def touch[K: LINETOPO]: GenPred[K, K] = GenPred[K, K](DBModel.Predicates.touch[K])
    def outside[K: LINETOPO]: GenPred[K, K] = GenPred[K, K](DBModel.Predicates.outside[K])
  }

}
