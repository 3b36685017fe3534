package dbmodel

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, File, ObjectInputStream, ObjectOutputStream, PrintWriter}
import java.util.Base64

import scala.io.Source

/**
 * Closeable iterators, ordered collections with keys, synchrony iterators and file-backed
 * collections. The classes of the package that take `Any` meet the generic types here by a cast.
 */
object DBModel {

  type Parser[B] = String => B
  type Formatter[B] = B => String

  private def cast[T](x: Any): T = x.asInstanceOf[T]

  import CloseableIterator.CBI
  import OrderedCollection._
  import Synchrony.SIterator

  /**
   * Holds resources and closes them all when closed.
   */
  trait RESOURCE extends AutoCloseable {
    var held: Seq[AutoCloseable] = Seq()
    def use(rs: AutoCloseable*): this.type = {
      held = held ++ rs
      this
    }
    def close(): Unit = held.foreach(_.close())
  }

  object CloseableIterator {

    trait CBI[+B] extends Iterator[B] with RESOURCE {
      /** The next element, not consumed. */
      def head: B
    }

    object CBI {
      /**
       * A ThunkCBI when hasnx() holds at the start, which fetches its first element at once and
       * closes itself when it runs out; else an EmptyCBI.
       */
      def apply[B](hasnx: () => Boolean, nx: () => B): CBI[B] = if (hasnx()) cast(ThunkCBI(hasnx, nx)) else EmptyCBI()
    }
  }

  object OrderedCollection {

    case class Key[B, K](get: B => K, ord: Ordering[K])

    object Key {
      def asc[B, K](get: B => K)(implicit ord: Ordering[K]): Key[B, K] = Key(get, ord)
    }

    trait OColl[B, K] {
      val key: Key[B, K]
      /** A fresh CBI over the elements at each call. */
      def cbi: CBI[B]

      /** b is before a when b's key sorts before a's. */
      private def before: (K, K) => Boolean = key.ord.lt

      def siterator[A](akey: Key[A, K], cs: (K, K) => Boolean): SIterator[K, K, A, B] =
        cast(MappedSIterator(cast(akey.get), cast(key.get), cbi, cast(before), cast(cs)))

      def siterator[A](akey: Key[A, K], cs: (K, K) => Boolean, screen: (B, A) => Boolean): SIterator[K, K, A, B] =
        cast(MappedScreenedSIterator(cast(akey.get), cast(key.get), cbi, cast(before), cast(cs), cast(screen)))
    }

    trait OSeq[B, K] extends OColl[B, K] { this: RESOURCE =>
      val elems: IterableOnce[B]

      def cbi: CBI[B] = {
        val it = elems.iterator
        CBI(() => it.hasNext, () => it.next())
      }

      /** Takes elems on as a held resource when it is closeable; run once elems and key are set. */
      def init(): Unit = elems match {
        case r: AutoCloseable => use(r)
        case _ =>
      }
    }

    /**
     * Kept in a temporary file in DBFile.TMP, written once when first needed; each cbi reads the
     * file back. Closing runs destructor(filename) unless destructor is null.
     */
    class OTransient[B, K](val key: Key[B, K], elems: IterableOnce[B], parser: Parser[B], formatter: Formatter[B], destructor: String => Unit) extends OFile[B, K] {
      lazy val filename: String = FileIterator.tofile(elems.iterator, formatter, "", DBFile.TMP)
      def cbi: CBI[B] = FileIterator(filename, parser)
      if (destructor != null) use(ClosingResource(() => destructor(filename)))
    }

    /** All elements share the unit key. */
    def it2oseq[B](x: IterableOnce[B]): OSeq[B, Unit] = cast(OrderedSeqColl(x, cast(Key.asc[B, Unit](b => ()))))

    def ocoll2cbi[B, K](x: OColl[B, K]): CBI[B] = x.cbi

    given [B]: Conversion[IterableOnce[B], OSeq[B, Unit]] = cast(ItToOSeq())
    given [B, K]: Conversion[OColl[B, K], CBI[B]] = cast(OCollToCBI())
  }

  object Synchrony {

    /**
     * Matches the elements of cbi, in key order, against probes that come in non-decreasing key
     * order, in one forward pass. bf(kb, ka): kb is before ka; cs(kb, ka): kb can see ka.
     */
    abstract class SIterator[KA, KB, A, B](bget: B => KB, cbi: CBI[B], bf: (KB, KA) => Boolean, cs: (KB, KA) => Boolean) extends RESOURCE {
      use(Option(cbi).toSeq*)

      /** The elements read that may see a later probe, in cbi's order. */
      private var buf: Vector[B] = Vector()

      val syncedWith: A => List[B]

      /**
       * Every b with cs(bget(b), ka), in cbi's order. A b that is before ka and cannot see it is
       * dropped: for an antimonotonic cs it can see no later probe either.
       */
      def _syncedWith(ka: KA): List[B] = {
        def gone(b: B) = bf(bget(b), ka) && !cs(bget(b), ka)
        buf = buf.filterNot(gone)
        while (cbi.hasNext && (bf(bget(cbi.head), ka) || cs(bget(cbi.head), ka))) {
          val b = cbi.next()
          if (!gone(b)) buf = buf :+ b
        }
        buf.filter(b => cs(bget(b), ka)).toList
      }

      /** Keeps only the matches b of a probe a with f(b, a). */
      def addFilter(f: (B, A) => Boolean): SIterator[KA, KB, A, B] =
        cast(ScreenedSIterator(cast(f), cast(this)).use(this))
    }
  }

  object Predicates {

    trait HasOrder[K] {
      val ord: Ordering[K]
    }

    trait HasDistance[K] {
      def distance(b: K, a: K): Double
    }

    trait HasSize[K] {
      def size(k: K): Double
    }

    /** Keys that are half-open intervals [start, end) on lines, e.g. chromosomes. */
    trait LINETOPO[K] {
      def line(k: K): Any
      def start(k: K): Int
      def end(k: K): Int
    }

    /** Built on the key type's own Ordering instance. */
    given [K](using o: Ordering[K]): HasOrder[K] with {
      val ord: Ordering[K] = o
    }

    def eq[K: HasOrder]: (K, K) => Boolean = summon[HasOrder[K]].ord.equiv
    def lt[K: HasOrder]: (K, K) => Boolean = summon[HasOrder[K]].ord.lt
    def lteq[K: HasOrder]: (K, K) => Boolean = summon[HasOrder[K]].ord.lteq
    def gt[K: HasOrder]: (K, K) => Boolean = summon[HasOrder[K]].ord.gt
    def gteq[K: HasOrder]: (K, K) => Boolean = summon[HasOrder[K]].ord.gteq

    def dl[K: HasDistance](n: Int): (K, K) => Boolean = (b, a) => summon[HasDistance[K]].distance(b, a) < n
    def dleq[K: HasDistance](n: Int): (K, K) => Boolean = (b, a) => summon[HasDistance[K]].distance(b, a) <= n
    def dg[K: HasDistance](n: Int): (K, K) => Boolean = (b, a) => summon[HasDistance[K]].distance(b, a) > n
    def dgeq[K: HasDistance](n: Int): (K, K) => Boolean = (b, a) => summon[HasDistance[K]].distance(b, a) >= n

    /** The smaller size is at least n percent of the larger. */
    def szpercent[K: HasSize](n: Double): (K, K) => Boolean = (b, a) => {
      val (x, y) = (summon[HasSize[K]].size(b), summon[HasSize[K]].size(a))
      x.min(y) * 100 >= n * x.max(y)
    }

    /** The length of the common part; 0 when b and a meet, negative for the gap between them. */
    private def common[K](b: K, a: K)(using t: LINETOPO[K]): Int = t.end(b).min(t.end(a)) - t.start(b).max(t.start(a))
    private def sameLine[K](b: K, a: K)(using t: LINETOPO[K]): Boolean = t.line(b) == t.line(a)

    /** Overlapping by at least n (n >= 1). */
    def overlap[K: LINETOPO](n: Int): (K, K) => Boolean = (b, a) => sameLine(b, a) && common(b, a) >= n
    def near[K: LINETOPO](n: Int): (K, K) => Boolean = (b, a) => sameLine(b, a) && -common(b, a) <= n
    def far[K: LINETOPO](n: Int): (K, K) => Boolean = (b, a) => !near(n).apply(b, a)
    def inside[K](using t: LINETOPO[K]): (K, K) => Boolean = (b, a) => sameLine(b, a) && t.start(a) <= t.start(b) && t.end(b) <= t.end(a)
    def enclose[K: LINETOPO]: (K, K) => Boolean = (b, a) => inside.apply(a, b)
    def touch[K: LINETOPO]: (K, K) => Boolean = (b, a) => sameLine(b, a) && common(b, a) == 0
    def outside[K: LINETOPO]: (K, K) => Boolean = (b, a) => !overlap(1).apply(b, a)
  }

  /**
   * An ordered collection kept in a file.
   */
  trait OFile[B, K] extends OColl[B, K] with RESOURCE

  object OFile {
    /** Java serialization of a Serializable element, in Base64 on one line. */
    def defaultFormatter[B](b: B): String = {
      val bytes = new ByteArrayOutputStream()
      val out = new ObjectOutputStream(bytes)
      out.writeObject(b)
      out.close()
      Base64.getEncoder.encodeToString(bytes.toByteArray)
    }

    def defaultParser[B](s: String): B = cast(new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder.decode(s))).readObject())
  }

  /**
   * A CBI over a file's lines through a parser; it closes the file when done.
   */
  type FileIterator[B] = CBI[B]

  object FileIterator {
    def apply[B](filename: String, parser: Parser[B]): FileIterator[B] = {
      val file = Source.fromFile(filename)
      val lines = file.getLines()
      val it = CBI(() => lines.hasNext, () => parser(lines.next())).use(SingleResource(file))
      if (!it.hasNext) it.close()
      it
    }

    /**
     * Writes one formatted element a line to filename, or to a new temporary file in folder when
     * filename is empty, and returns the file's name.
     */
    def tofile[B](it: Iterator[B], formatter: Formatter[B], filename: String, folder: String): String = {
      val name = if (filename.isEmpty) File.createTempFile("dbmodel", ".tmp", new File(folder)).getPath else filename
      val out = new PrintWriter(name)
      try it.foreach(b => out.println(formatter(b))) finally out.close()
      name
    }
  }
}
