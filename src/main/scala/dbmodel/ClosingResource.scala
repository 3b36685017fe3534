/*
 * Adapts a closing function to AutoCloseable; each close() call runs it.
 */
package dbmodel

private
final class ClosingResource(cl: Function0[Unit]) extends AutoCloseable:
  def   close(): Unit =
    cl()
