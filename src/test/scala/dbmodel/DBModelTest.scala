/*
 * Exercises closeable iterators, the synchrony iterator, joins built with DBSQL.Join and the
 * Predicates, and collections written to files. Each test runs against a fresh DBFile.TMP folder,
 * and the givens supply the distance on Int and the order, line topology and size on Iv that the
 * predicates summon.
 */
package dbmodel

import java.io.File
import java.nio.file.Files

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeEach, Test}

import scala.language.implicitConversions

import DBModel._
import DBModel.CloseableIterator.CBI
import DBModel.OrderedCollection._
import DBModel.Predicates.{HasDistance, HasSize, LINETOPO}
import DBSQL.Join._
import DBSQL.SQLPredicates

case class Iv(chr: String, s: Int, e: Int)

class DBModelTest {

  /**
   * A new folder each time keeps temporary files from one test out of another's, and lets tofile's
   * default folder be checked.
   */
  @BeforeEach def tmp(): Unit = DBFile.TMP = Files.createTempDirectory("dbmodel").toString

  given HasDistance[Int] with { def distance(b: Int, a: Int): Double = (b - a).abs }
  /**
   * Iv keys sort by chr, then by start, which is the order the interval lists below are given in.
   */
  given Ordering[Iv] = Ordering.by((k: Iv) => (k.chr, k.s))
  given LINETOPO[Iv] with {
    def line(k: Iv): Any = k.chr
    def start(k: Iv): Int = k.s
    def end(k: Iv): Int = k.e
  }
  given HasSize[Iv] with { def size(k: Iv): Double = k.e - k.s }

  def ints(xs: Int*): OFile[Int, Int] = DBFile.transientOFile(xs, new DBFile.HasOFile[Int] {}, (x: Int) => x)
  def rows[T](s: OSeq[T, ?]): List[T] = s.cbi.toList

  @Test def cbiYieldsItsElementsAndClosesWhatItHoldsWhenItRunsOut(): Unit = {
    var closed = 0
    val it = List(1, 2).iterator
    val cbi = CBI(() => it.hasNext, () => it.next())
    assertSame(cbi, cbi.use(() => closed += 1))
    assertEquals(1, cbi.head)
    assertEquals(List(1, 2), cbi.toList)
    assertEquals(1, closed)
    val empty = CBI[Int](() => false, () => 0)
    assertFalse(empty.hasNext)
    assertThrows(classOf[NoSuchElementException], () => empty.head)
  }

  @Test def siteratorReadsEachElementOnceAndKeepsWhatALaterProbeSees(): Unit = {
    var reads = 0
    val bs = new OSeq[Int, Int] with RESOURCE {
      val elems = Iterator(1, 2, 3, 5, 8).map { b => reads += 1; b }
      val key = Key.asc[Int, Int](x => x)
    }
    val si = bs.siterator(bs.key, Predicates.dleq[Int](1))
    // For probe 2 the loop takes 1, 2 and 3 and stops at 5, which is neither before 2 nor within
    // 1; the second 2 is answered from buf; 6 drops 1 to 3 and takes 5; 9 drops 5 and takes 8.
    assertEquals(List(List(1, 2, 3), List(1, 2, 3), List(5), List(8)), List(2, 2, 6, 9).map(si.syncedWith))
    // Five reads for five elements: even the 5 held as head is read only once.
    assertEquals(5, reads)
  }

  @Test def joinOnEqAndOnDistanceWithWhere(): Unit = {
    val (as, bs) = (ints(1, 2, 4, 7), ints(0, 2, 2, 3, 8))
    assertEquals(List((1, Nil), (2, List(2, 2)), (4, Nil), (7, Nil)), rows(join(as, bs).on(SQLPredicates.eq)))
    // With dleq(1) and b != a: a=1 gets 0 and both 2s, a=2 gets only 3, a=4 gets 3, and a=7 gets
    // 8.
    assertEquals(List((1, List(0, 2, 2)), (2, List(3)), (4, List(3)), (7, List(8))),
      rows(join(as, bs).on(SQLPredicates.dleq(1)).where((b, a) => b != a)))
  }

  @Test def threeWayJoin(): Unit = {
    // The second join matches its collection against the first keys: 1 gets 0 (distance 1 < 2) but
    // not 3 (distance 2), and 5 gets 6 but not 3.
    val q = join(ints(1, 5), ints(1, 1, 5)).on(SQLPredicates.eq).join(ints(0, 3, 6)).on(SQLPredicates.dl(2))
    assertEquals(List((1, List(1, 1), List(0)), (5, List(5), List(6))), rows(q))
  }

  @Test def joinRulesForEmptyAsAndUsing(): Unit = {
    assertEquals(Nil, rows(join(ints(), ints(1, 2)).on(SQLPredicates.eq)))
    // An empty as gives no rows at all; with using, a=1 keeps only b=1 and a=3 keeps only b=2.
    assertEquals(List((1, List(1)), (3, List(2))), rows(join(ints(1, 3), ints(1, 2, 4)).using((b, a) => b <= a && a - b < 2)))
  }

  @Test def joinOnNeedsAnAntimonotonicPredicateOnTheOrderingOfAs(): Unit = {
    val (as, bs) = (ints(1), ints(1))
    // on throws for gt, and for an equality whose ordering is the reverse of the one the Int
    // collections sort by.
    assertThrows(classOf[SynchronyJoinException], () => join(as, bs).on(SQLPredicates.gt))
    val reversed = SQLPredicates.AntimonotonicPred[Int](_ == _)(using Ordering.Int.reverse)
    assertThrows(classOf[SynchronyJoinException], () => join(as, bs).on(reversed))
  }

  @Test def intervalPredicates(): Unit = {
    val (a, b0, b1) = (Iv("1", 10, 20), Iv("1", 0, 10), Iv("1", 12, 15))
    val as = DBFile.transientOFile(List(a, Iv("1", 40, 50), Iv("2", 10, 20)), new DBFile.HasOFile[Iv] {}, (k: Iv) => k)
    val bs = DBFile.transientOFile(List(b0, b1, Iv("1", 15, 45), Iv("2", 5, 30)), new DBFile.HasOFile[Iv] {}, (k: Iv) => k)
    assertEquals(List(List(b1, Iv("1", 15, 45)), List(Iv("1", 15, 45)), List(Iv("2", 5, 30))),
      rows(join(as, bs).on(SQLPredicates.overlap(1))).map(_._2))
    import DBModel.Predicates._
    assertEquals(List(true, false, true, true, false), List(touch[Iv], overlap[Iv](1), outside[Iv], near[Iv](0), far[Iv](0)).map(_(b0, a)))
    // b1 has size 3 and a size 10: 300 >= 30 * 10 holds, but 300 >= 50 * 10 does not.
    assertEquals(List(true, true, false, true, false), List(inside[Iv].apply(b1, a), enclose[Iv].apply(a, b1), inside[Iv].apply(a, b1),
      szpercent[Iv](30).apply(b1, a), szpercent[Iv](50).apply(b1, a)))
  }

  @Test def tofileAndFiteratorRoundTrip(): Unit = {
    val name = DBFile.tofile(Iterator(("a", 1), ("b", 2)))
    assertEquals(DBFile.TMP, new File(name).getParent)
    assertEquals(List(("a", 1), ("b", 2)), DBFile.fiterator[(String, Int)](name).toList)
    val named = DBFile.tofile[Int](Iterator(3, 4), _.toString, DBFile.TMP + "/ints")
    assertEquals(List(3, 4), DBFile.fiterator(named, _.toInt).toList)
  }

  @Test def transientOFileIsJoinedTwiceAndRunsItsDestructorOnClose(): Unit = {
    var destroyed = List[String]()
    val ofile = new DBFile.HasOFile[Int] { override val destructor = (f: String) => destroyed = f :: destroyed }
    val bs = DBFile.transientOFile(Iterator(1, 2, 3), ofile, (x: Int) => x)
    val as = ints(2, 3)
    // The file is read again for the second join, so both joins give the same rows.
    assertEquals(List((2, List(2)), (3, List(3))), rows(join(as, bs).on(SQLPredicates.eq)))
    assertEquals(List((2, List(2)), (3, List(3))), rows(join(as, bs).on(SQLPredicates.eq)))
    bs.close()
    assertEquals(1, destroyed.size)
    // This destructor only records the name, so the file is still there after close.
    assertTrue(new File(destroyed.head).exists)
  }
}
