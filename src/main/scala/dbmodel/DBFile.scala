package dbmodel

import dbmodel.DBModel.OrderedCollection

/**
 * Common generic routines for all file types
 */
object DBFile {

  import DBModel._

  /**
   * Families of files: a parser, a formatter and a destructor
   */
  trait HasOFile[B] {
    val parser: Parser[B] = OFile.defaultParser _
    val formatter: Formatter[B] = OFile.defaultFormatter _
    /**
     * Stays null unless a subclass overrides it, and every transientOFile passes it through
     * unchanged.
     */
    val destructor: String => Unit = null
  }

  object HasOFile {
    // only the parser and the formatter are replaced, the destructor keeps the trait's value
    def apply[B](aParser: Parser[B], aFormatter: Formatter[B]): HasOFile[B] = new HasOFile[B] {
      override val parser = aParser
      override val formatter = aFormatter
    }
  }

  /**
   * The tofile default folder reads this var at each call, so reassigning it changes the target of
   * later calls.
   */
  var TMP = "."

  /**
   * create a FileIterator from a file
   *
   * @param filename the absolute path of the file
   * @param parser a string parser (default to OFile.defaultParser)
   * @return a FileIterator over the file
   */
  def fiterator[B](filename: String, parser: Parser[B] = OFile.defaultParser[B] _): FileIterator[B] = FileIterator(filename, parser)

  /**
   * write an iterator to a file
   *
   * @param it an iterator
   * @param formatter a formatter
   * @param filename the absolute path of the file, if empty use a temporary file
   * @param folder the target folder (default to TMP)
   * @return the file name
   */
  def tofile[B](it: Iterator[B], formatter: Formatter[B] = OFile.defaultFormatter _, filename: String = "", folder: String = TMP): String = FileIterator.tofile(it, formatter, filename, folder)

  // OFile constructors overloading
  import OrderedCollection._
  /**
   * Keeps the sequence's own key, so the result has the same ordering.
   */
  def transientOFile[B, K](it: OSeq[B, K], ofile: HasOFile[B]): OFile[B, K] = OTransient(it.key, it.cbi, ofile.parser, ofile.formatter, ofile.destructor)
  /**
   * Every element maps to the same unit key, so all elements compare equal and no order among them
   * is implied.
   */
  def transientOFile[B](it: IterableOnce[B], ofile: HasOFile[B]): OFile[B, Unit] = OTransient(Key.asc[B, Unit](b => ()), it, ofile.parser, ofile.formatter, ofile.destructor)
  def transientOFile[B, K](it: IterableOnce[B], ofile: HasOFile[B], key: Key[B, K]): OFile[B, K] = OTransient(key, it, ofile.parser, ofile.formatter, ofile.destructor)
  def transientOFile[B, K](it: IterableOnce[B], ofile: HasOFile[B], key: B => K)(implicit ordering: Ordering[K]): OFile[B, K] = OTransient(Key.asc[B, K](key), it, ofile.parser, ofile.formatter, ofile.destructor)
}
