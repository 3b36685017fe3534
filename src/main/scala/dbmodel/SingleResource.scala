/*
 * A RESOURCE whose held list is just the given resource.
 */
package dbmodel

private
final class SingleResource(resource: AutoCloseable) extends DBModel.RESOURCE:
  held = Seq(resource)
