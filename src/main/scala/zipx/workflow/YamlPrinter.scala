package zipx.workflow

import zio.blocks.schema.yaml.Yaml

/** Prints a [[Yaml]] value as block-style YAML, the way GitHub workflow files are written. */
object YamlPrinter:

  def print(yaml: Yaml): String =
    val (head, rest) = node(yaml, "")
    (if head.isEmpty then rest else head.drop(1) :: rest).mkString("\n")

  /** Why `print` would not read back as `yaml`, naming the value; `None` when it would. */
  def problem(yaml: Yaml): Option[String] = yaml match
    case Yaml.Mapping(entries) =>
      entries.iterator.flatMap {
        case (k @ Yaml.Scalar(key, _), v) if !key.contains('\n') => problem(k).orElse(problem(v))
        case (k, _) => Some(s"the mapping key $k is not a one-line scalar")
      }.nextOption()
    case Yaml.Sequence(elems) => elems.iterator.flatMap(problem).nextOption()
    case Yaml.Scalar(s, _) if s.exists(c => c.isControl && c != '\t' && c != '\n') =>
      Some(s"the value ${show(s)} holds a control character")
    case Yaml.Scalar(s, _) if s.contains('\n') && !literal(s) =>
      Some(s"the value ${show(s)} can't be written as a literal block")
    case _ => None

  /** The text after a key's colon or an item's dash, and the lines under it at `pad`. */
  private def node(yaml: Yaml, pad: String): (String, List[String]) = yaml match
    case Yaml.Mapping(entries) if entries.nonEmpty =>
      ("", entries.toList.flatMap { (k, v) =>
        val (head, rest) = node(v, pad + "  ")
        s"$pad${text(k)}:$head" :: rest
      })
    case Yaml.Sequence(elems) if elems.nonEmpty =>
      ("", elems.toList.flatMap { v =>
        node(v, pad + "  ") match
          case ("", first :: rest) => s"$pad- ${first.drop(pad.length + 2)}" :: rest
          case (head, rest)        => s"$pad-$head" :: rest
      })
    case Yaml.Mapping(_)  => (" {}", Nil)
    case Yaml.Sequence(_) => (" []", Nil)
    case Yaml.NullValue   => ("", Nil)
    case Yaml.Scalar(s, _) if s.contains('\n') =>
      val lines = s.stripSuffix("\n").split("\n", -1).toList
      (if s.endsWith("\n") then " |" else " |-", lines.map(l => if l.isEmpty then "" else pad + l))
    case scalar => (" " + text(scalar), Nil)

  private def text(yaml: Yaml): String = yaml match
    case Yaml.Scalar(s, None) if !plain(s) => "'" + s.replace("'", "''") + "'"
    case Yaml.Scalar(s, _)                 => s
    case other                             => other.toString

  private val special = Set("", "~", "true", "True", "TRUE", "false", "False", "FALSE", "null", "Null", "NULL")

  private val number =
    """[-+]?(\.[0-9]+|[0-9]+(\.[0-9]*)?)([eE][-+]?[0-9]+)?|0o[0-7]+|0x[0-9a-fA-F]+|[-+]?\.(inf|Inf|INF)|\.(nan|NaN|NAN)""".r

  /** Starts with a blank or an indicator, holds `: ` or ` #`, or ends with `:` or a blank. */
  private val indicated = """[ \t\-?:,\[\]{}#&*!|>'"%@`].*|.*(:[ \t]|[ \t]#).*|.*[: \t]""".r

  /** Whether a YAML 1.2 reader reads `s`, written plain, back as the same string. */
  private def plain(s: String): Boolean = !special(s) && !number.matches(s) && !indicated.matches(s)

  /** Whether the literal block that `print` writes holds `s` as it is. */
  private def literal(s: String): Boolean =
    val body = s.stripSuffix("\n")
    !body.endsWith("\n") && body.linesIterator.find(_.nonEmpty).exists(!_.startsWith(" "))

  private def show(s: String): String =
    "\"" + s.flatMap(c => if c.isControl then f"\\u${c.toInt}%04x" else c.toString) + "\""
