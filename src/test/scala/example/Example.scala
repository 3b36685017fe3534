// A short example of the library: two key-ordered collections of records kept in files, joined on a
// distance between their keys. Run it with: mvn -B -q test-compile exec:java
package example

import java.io.File
import java.nio.file.Files

import scala.language.implicitConversions

import dbmodel.{DBFile, DBSQL}
import dbmodel.DBModel.OrderedCollection.OSeq
import dbmodel.DBModel.Predicates.HasDistance
import DBSQL.Join._
import DBSQL.SQLPredicates.dleq

case class Event(at: Int, name: String)

object Example {

  given HasDistance[Int] with { def distance(b: Int, a: Int): Double = (b - a).abs }

  def main(args: Array[String]): Unit = {
    DBFile.TMP = Files.createTempDirectory("example").toString
    // Each collection is written to a temporary file, which its destructor deletes on close.
    val files = new DBFile.HasOFile[Event] { override val destructor = (f: String) => new File(f).delete() }
    val alarms = DBFile.transientOFile(List(Event(3, "alarm"), Event(10, "alarm"), Event(20, "alarm")), files, (e: Event) => e.at)
    val logins = DBFile.transientOFile(List(Event(1, "alice"), Event(4, "bob"), Event(9, "root"), Event(11, "carol"), Event(30, "dave")), files, (e: Event) => e.at)
    // Each alarm with the logins at most 2 apart from it, but for root's.
    val rows: OSeq[(Event, List[Event]), Int] = join(alarms, logins).on(dleq(2)).where((login, alarm) => login.name != "root")
    rows.cbi.foreach(println)
    alarms.close()
    logins.close()
    new File(DBFile.TMP).delete()
  }
}
