/** Stand-in for zio-blocks' `Chunk`, which the Maven registry here does not serve: the standard
  * library's `Vector` does the work. */
package zio.blocks.chunk

type Chunk[+A] = Vector[A]

val Chunk: Vector.type = Vector
