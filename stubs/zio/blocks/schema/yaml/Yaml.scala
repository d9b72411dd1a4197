/** Stand-in for zio-blocks' YAML tree and codec, which the Maven registry here does not serve:
  * only the members that zipx calls. */
package zio.blocks.schema.yaml

import zio.blocks.chunk.Chunk

sealed trait Yaml

object Yaml:
  final case class Scalar(value: String, tag: Option[YamlTag] = None) extends Yaml
  final case class Mapping(entries: Chunk[(Yaml, Yaml)]) extends Yaml
  final case class Sequence(elems: Chunk[Yaml]) extends Yaml
  case object NullValue extends Yaml

  object Mapping:
    def fromStringKeys(entries: (String, Yaml)*): Mapping =
      Mapping(Chunk.from(entries.map((k, v) => (Scalar(k), v))))

enum YamlTag:
  case Bool

trait YamlCodec[A]:
  def encodeValue(a: A): Yaml

/** The format that `Schema.derive` takes to give a [[YamlCodec]]. */
object YamlFormat
