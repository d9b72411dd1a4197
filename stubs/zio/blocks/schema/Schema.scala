/** Stand-in for zio-blocks' `Schema`, which the Maven registry here does not serve: a schema here
  * knows only how to encode its type to [[Yaml]]. A case class gets one with `derives Schema`. */
package zio.blocks.schema

import scala.collection.immutable.ListMap
import scala.compiletime.{constValueTuple, summonAll}
import scala.deriving.Mirror
import zio.blocks.chunk.Chunk
import zio.blocks.schema.yaml.{Yaml, YamlCodec, YamlFormat, YamlTag}

final class Schema[A](val encode: A => Yaml):
  def derive(format: YamlFormat.type): YamlCodec[A] = encode(_)

object Schema:
  def apply[A](using schema: Schema[A]): Schema[A] = schema

  given Schema[String] = new Schema(Yaml.Scalar(_))

  given Schema[Boolean] = new Schema(b => Yaml.Scalar(b.toString, Some(YamlTag.Bool)))

  given [A](using a: Schema[A]): Schema[Option[A]] = new Schema(_.fold[Yaml](Yaml.NullValue)(a.encode))

  given [A](using a: Schema[A]): Schema[List[A]] = new Schema(xs => Yaml.Sequence(Chunk.from(xs.map(a.encode))))

  given [A](using a: Schema[A]): Schema[ListMap[String, A]] =
    new Schema(m => Yaml.Mapping(Chunk.from(m.map((k, v) => (Yaml.Scalar(k), a.encode(v))))))

  /** A case class encodes to a mapping of its fields in declaration order, keyed by their names;
    * `None` fields are left out. */
  inline def derived[A](using m: Mirror.ProductOf[A]): Schema[A] =
    val labels = constValueTuple[m.MirroredElemLabels].toList.asInstanceOf[List[String]]
    val fields = summonAll[Tuple.Map[m.MirroredElemTypes, Schema]].toList.asInstanceOf[List[Schema[Any]]]
    new Schema(a =>
      val values = a.asInstanceOf[Product].productIterator.toList
      Yaml.Mapping(Chunk.from(labels.zip(fields).zip(values).collect {
        case ((label, field), value) if value != None => (Yaml.Scalar(label), field.encode(value))
      }))
    )
